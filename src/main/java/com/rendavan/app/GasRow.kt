/*
 * Puts a gas pill and editable mix digits in one form row, both reading the recipe state's gas;
 * edits from the digits are written back as O₂ and He percentages rounded to one decimal.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.rendavan.divekit.Gas
import com.rendavan.divekit.GasRecipe
import kotlin.math.roundToLong

/**
 * A pill for the gas, followed by the editable mix digits; edits are
 * stored as O₂/He percentages with one decimal.
 */
@Composable
internal fun GasRow(
    recipeState: MutableState<GasRecipe>,
) {
    FormRow {
        GasPill(
            gas = recipeState.value.gas,
        )
        // The weighted spacer takes the spare width, pushing the digits to the end of the row.
        Spacer(Modifier.weight(1f))
        val gas = recipeState.value.gas
        // Remembered with no keys; it reads recipeState.value at call time, so each edit builds on
        // the latest recipe.
        val onGasChange = remember {
            { g: Gas ->
                val current = recipeState.value
                // Fractions become percentages with one decimal: an O₂ fraction of 0.3214 gives
                // 321.4, rounds to 321, then 32.1; all other recipe fields are copied from the
                // current value.
                recipeState.value =
                    current.copy(
                        o2 = (g.o2 * 1000).roundToLong() / 10.0,
                        he = (g.he * 1000).roundToLong() / 10.0,
                    )
            }
        }
        BlendGasDigits(
            gas = gas,
            onChange = onGasChange,
        )
    }
}
