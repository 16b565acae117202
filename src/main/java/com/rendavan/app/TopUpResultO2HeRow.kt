/*
 * Shows the oxygen and helium fractions of the resulting mix as percentages with one decimal, in a
 * label row.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.TopUpResult
import com.rendavan.divekit.format

// Label row with the resulting O2 and He fractions in percent
internal class TopUpResultO2HeRow(
    private val result: TopUpResult,
) {
    @Composable
    operator fun invoke() {
        // Both fractions are scaled by 100 before formatting, and %% prints a literal percent
        // sign. With o2 0.32 and he 0.18, the printf-style pattern yields "32.0 % / 18.0 %".
        LabelRow(
            label = loc("O₂ / He"),
            value = format("%.1f %% / %.1f %%", result.mix.o2 * 100.0, result.mix.he * 100.0),
        )
    }
}
