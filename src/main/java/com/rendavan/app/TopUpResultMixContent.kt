/*
 * Lays out the resulting mix inside a row: a caption that takes all free width, followed by the
 * GasPill for result.mix. This pushes the pill to the row's trailing edge. The weight modifier
 * needs the RowScope supplied by the enclosing FormRow.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.rendavan.divekit.TopUpResult

// Row content showing the resulting mix as a gas pill
internal class TopUpResultMixContent(
    private val result: TopUpResult,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = loc("混合后"),
            modifier = with(scope) { Modifier.weight(1f) },
        )
        GasPill(result.mix, large = true)
    }
}
