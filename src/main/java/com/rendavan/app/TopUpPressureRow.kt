/*
 * Renders a pressure editor row bound to finalPressure. It reads the current value during
 * composition and gives PressureRow a remembered setter that writes edits back. Each write then
 * recomposes this row with the new value. The app settings go to PressureRow unchanged.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Pressure row for the target pressure after topping up
internal class TopUpPressureRow(
    private val app: AppSettings,
    private val finalPressure: MutableState<Double>,
) {
    @Composable
    operator fun invoke() {
        // Reading the state here subscribes this scope, so any write to finalPressure
        // schedules this row to recompose.
        val pressure = finalPressure.value
        // remembered setter that writes the edited pressure back into the state
        // The setter is built only on the first composition. Later runs reuse that same
        // instance, so PressureRow gets an identical onChange each time, still tied to the state
        // captured then.
        val onChange = remember { { value: Double -> finalPressure.value = value } }
        PressureRow(
            app = app,
            label = loc("补到"),
            pressure = pressure,
            onChange = onChange,
        )
    }
}
