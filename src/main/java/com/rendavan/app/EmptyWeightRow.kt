/*
 * Edits the single-tank empty weight in the chosen weight unit within InputRange.emptyWeight, with
 * one decimal digit. The tank keeps kilograms, which the unit converts for display, and typed
 * input is converted back to kilograms before changeTank stores it.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rendavan.divekit.InputRange
import com.rendavan.divekit.Tank
import com.rendavan.divekit.WeightUnit

/** 空瓶重量（单瓶）。 */
class EmptyWeightRow(
    private val w: WeightUnit,
    private val tank: MutableState<Tank>,
) {
    @Composable
    fun Content() {
            QuantityRow(loc("空瓶重量（单瓶）"), readTank(tank).emptyWeight, w.symbol,
                display = { w.display(it) }, input = { w.toKilograms(it) }, decimals = 1,
                range = InputRange.emptyWeight,
                onValue = { kg -> changeTank(tank, { emptyWeight = kg }, true) },
            )
    }
}
