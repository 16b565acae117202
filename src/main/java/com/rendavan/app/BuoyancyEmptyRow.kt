/*
 * Edits the tank's empty buoyancy in the chosen weight unit, converting each entry to kilograms
 * before storing it.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.Tank
import com.rendavan.divekit.WeightUnit

@Composable
internal fun BuoyancyEmptyRow(unit: WeightUnit, state: MutableState<Tank>) {
    // A null buoyancy shows as 0.0; remember(unit) rebuilds the display and conversion lambdas
    // only when the unit changes.
    QuantityRow(
        label = loc("浮力（空瓶）"),
        value = tankOf(state).buoyancyEmpty ?: 0.0,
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
                        buoyancyEmpty = it
                        // A typed value clears the estimated flag, so the badge in BuoyancyFormRow
                        // switches to a manufacturer label.
                        buoyancyEstimated = false
                    },
                )
            }
        },
    )
}
