/*
 * Edits the model's optional diluent tank volume in litres as a number row, storing edits as a
 * copy of the model state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CCRModel
import com.rendavan.divekit.InputRange

@Composable
fun CCRDiluentTankRow(model: MutableState<CCRModel>) {
    // An unset volume is shown as 0.0, so the row always has a number.
    val d = model.value.dilL ?: 0.0
    // The range starts at 0.0 rather than the tank minimum, so the user can enter zero and clear
    // the size.
    NumberRow(loc("稀释气瓶"), d, "L", 1, 0.0..InputRange.tankVolume.endInclusive) {
        val current = model.value
        // A volume of zero or less clears the tank size
        model.value = current.copy(dilL = if (it > 0) it else null)
    }
}
