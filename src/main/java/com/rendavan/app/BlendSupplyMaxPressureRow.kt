/*
 * Edits the supply's maximum output pressure, which is stored in bar and shown in the chosen unit.
 * The shown value is multiplied by k, rounded and divided back, so k = 10 turns 207.46 into 207.5;
 * each edit goes through unit.toBar.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.PressureUnit
import kotlin.ranges.ClosedFloatingPointRange

internal class BlendSupplyMaxPressureRow(private val unit: PressureUnit, private val k: Double, private val pf: Int, private val shown: ClosedFloatingPointRange<Double>, private val supply: MutableState<BlendSupply>) {
    @Composable
    operator fun invoke() {
        // value is rounded to the displayed precision
        NumberRow(label = loc("最高输出压力"), value = Math.round(unit.display(supply.value.pressure) * k) / k, unit = unit.symbol, decimals = pf, range = shown, onValueChange = { value -> supply.value = supply.value.copy(pressure = unit.toBar(value)) })
    }
}
