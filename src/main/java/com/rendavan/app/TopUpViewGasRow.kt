/*
 * Binds the cylinder's starting gas and pressure to one BlendGasRow, writing each edit straight
 * back into the two caller-owned states.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.Gas
import com.rendavan.divekit.InputRange

/// The "现有气体" (existing gas) row: the gas in the cylinder and the pressure
/// it is measured at, edited on the same row.
internal class TopUpViewGasRow(
    private val settings: BlenderSettings,
    private val start: MutableState<Gas>,
    private val startPressure: MutableState<Double>
) {
    @Composable
    operator fun invoke() {
        // Pressure entry is bounded by InputRange.gaugePressure, and settings supply the gas
        // decimals and pressure mode.
        BlendGasRow("现有气体",
            start.value, startPressure.value, InputRange.gaugePressure,
            compact = settings.gasDecimals, precision = settings.pressureFraction,
            onGas = { start.value = it },
            onPressure = { startPressure.value = it })
    }
}
