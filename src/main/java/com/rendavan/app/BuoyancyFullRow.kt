/*
 * Edits the full-tank buoyancy the same way as the empty-tank row: it is shown in the selected
 * weight unit, stored in kilograms and limited by InputRange.buoyancy.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.Tank
import com.rendavan.divekit.WeightUnit

@Composable
internal fun BuoyancyFullRow(unit: WeightUnit, state: MutableState<Tank>) {
    // Input takes two decimals, and a null buoyancyFull displays as 0.0.
    QuantityRow(
        label = loc("浮力（满瓶）"),
        value = tankOf(state).buoyancyFull ?: 0.0,
        unit = unit.symbol,
        display = remember(unit) { { unit.display(it) } },
        input = remember(unit) { { unit.toKilograms(it) } },
        decimals = 2,
        range = InputRange.buoyancy,
        onValue = remember {
            {
                changeTank(
                    state,
                    {
                        buoyancyFull = it
                        // Clearing buoyancyEstimated treats the entry as a supplied figure, so the
                        // badge shows a manufacturer label.
                        buoyancyEstimated = false
                    },
                )
            }
        },
    )
}
