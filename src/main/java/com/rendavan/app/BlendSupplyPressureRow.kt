/*
 * Edits the same pressure field as the maximum output row, shown in the display unit and limited
 * to the shown range. The value is rounded through k, so k = 100 turns 13.456 into 13.46, and each
 * edit is converted to bar.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.PressureUnit
import kotlin.ranges.ClosedFloatingPointRange

internal class BlendSupplyPressureRow(private val unit: PressureUnit, private val k: Double, private val pf: Int, private val shown: ClosedFloatingPointRange<Double>, private val supply: MutableState<BlendSupply>) {
    @Composable
    operator fun invoke() {
        NumberRow(label = loc("压力"), value = Math.round(unit.display(supply.value.pressure) * k) / k, unit = unit.symbol, decimals = pf, range = shown, onValueChange = { value -> supply.value = supply.value.copy(pressure = unit.toBar(value)) })
    }
}
