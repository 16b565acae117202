/*
 * Shows result.mod as a depth in a label row. The label names the ppO2 value taken from the
 * blender settings.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.TopUpResult
import com.rendavan.divekit.format

// Label row with the MOD of the resulting mix at the configured ppO2
internal class TopUpResultModRow(
    private val settings: BlenderSettings,
    private val app: AppSettings,
    private val result: TopUpResult,
) {
    @Composable
    operator fun invoke() {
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
        )
    }
}
