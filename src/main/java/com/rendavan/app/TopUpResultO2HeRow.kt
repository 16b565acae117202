/*
 * Shows the oxygen and helium fractions of the resulting mix as percentages with one decimal, in a
 * label row.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.rendavan.divekit.TopUpResult
import com.rendavan.divekit.format

// Label row with the resulting O2 and He fractions in percent
internal class TopUpResultO2HeRow(
    private val result: TopUpResult,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$force`: Int,
    ) {
        sourceInformation(`$composer`, "C269@14110L95:BlendTools.kt#cbr536")
        if (`$force` and 0b11 != 0b10 || !`$composer`.skipping) {
            // Trace markers are emitted only while a trace is being recorded. The end call below
            // has the same guard, so start and end stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1421193256,
                    `$force`,
                    -1,
                    "com.rendavan.app.TopUpView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlendTools.kt:269)",
                )
            }
            // Both fractions are scaled by 100 before formatting, and %% prints a literal percent
            // sign. With o2 0.32 and he 0.18, the printf-style pattern yields "32.0 % / 18.0 %".
            LabelRow(
                label = loc("O₂ / He"),
                value = format("%.1f %% / %.1f %%", result.mix.o2 * 100.0, result.mix.he * 100.0),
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
