/*
 * Shows result.mod as a depth in a label row. The label names the ppO2 value taken from the
 * blender settings.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.rendavan.divekit.TopUpResult
import com.rendavan.divekit.format

// Label row with the MOD of the resulting mix at the configured ppO2
internal class TopUpResultModRow(
    private val settings: BlenderSettings,
    private val app: AppSettings,
    private val result: TopUpResult,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$force`: Int,
    ) {
        sourceInformation(`$composer`, "C270@14230L80:BlendTools.kt#cbr536")
        // The body is skipped only when $force has 0b10 in its low bits and the composer is
        // skipping. Otherwise the label is rebuilt from the current settings and result.
        if (`$force` and 0b11 != 0b10 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    787931225,
                    `$force`,
                    -1,
                    "com.rendavan.app.TopUpView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlendTools.kt:270)",
                )
            }
            // The %@ placeholder is filled with modPPO2 rounded to two decimals, so 1.4 prints as
            // "1.40". result.mod is not recomputed here; app.depth turns it into the displayed
            // string.
            LabelRow(
                label =
                    locf(
                        "MOD（ppO₂ %@）",
                        format("%.2f", settings.modPPO2),
                    ),
                value = app.depth(result.mod),
                modifier = null,
                `$composer` = `$composer`,
                `$changed` = 0,
                `$default` = 28,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
