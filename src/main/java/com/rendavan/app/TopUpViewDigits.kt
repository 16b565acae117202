/*
 * Fills a caller's Row with the top-up gas pill and editable oxygen digits, both reading and
 * writing one topGas state.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.rendavan.divekit.Gas

/// The top-up gas row: its pill on the left, with the oxygen digits trailing
/// on the right.
internal class TopUpViewDigits(
    private val settings: BlenderSettings,
    private val topGas: MutableState<Gas>
) {
    @Composable
    operator fun RowScope.invoke() {
        GasPill(topGas.value)
        // The weighted spacer takes all leftover width, pushing the digits to the row's end.
        Spacer(Modifier.weight(1f))
        BlendGasDigits(topGas.value, settings.gasDecimals, { topGas.value = it })
    }
}
