/*
 * Shows a pressure row limited by InputRange.gaugePressure. Each committed value replaces
 * supply.value with a copy holding the new pressure.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.InputRange

@Composable
fun PressureRowContent(settings: AppSettings, supply: MutableState<BlendSupply>) {
    PressureRow(settings, loc("压力"), supply.value.pressure, InputRange.gaugePressure) { v -> supply.value = supply.value.copy(pressure = v) }
}
