/*
 * Renders a pressure editor row bound to finalPressure. It reads the current value during
 * composition and gives PressureRow a remembered setter that writes edits back. Each write then
 * recomposes this row with the new value. The app settings go to PressureRow unchanged.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Pressure row for the target pressure after topping up
internal class TopUpPressureRow(
    private val app: AppSettings,
    private val finalPressure: MutableState<Double>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$force`: Int,
    ) {
        sourceInformation(`$composer`, "C259@13671L22,259@13628L65:BlendTools.kt#cbr536")
        if (`$force` and 0b11 != 0b10 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    818957877,
                    `$force`,
                    -1,
                    "com.rendavan.app.TopUpView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlendTools.kt:259)",
                )
            }
            val label = loc("补到")
            // Reading the state here subscribes this scope, so any write to finalPressure
            // schedules this row to recompose.
            val pressure = finalPressure.value
            // remembered setter that writes the edited pressure back into the state
            `$composer`.startReplaceGroup(1315049915)
            sourceInformation(`$composer`, "CC(remember):BlendTools.kt#9igjgp")
            // The setter is built only when the slot is empty, which happens on the first
            // composition. Later runs reuse that same instance, so PressureRow gets an identical
            // onChange each time, still tied to the state captured then.
            var onChange = `$composer`.rememberedValue()
            if (onChange === Composer.Empty) {
                onChange = { value: Double -> finalPressure.value = value }
                `$composer`.updateRememberedValue(onChange)
            }
            `$composer`.endReplaceGroup()
            // The cast is needed because rememberedValue returns Any?. The slot only ever holds
            // the lambda stored above.
            @Suppress("UNCHECKED_CAST")
            PressureRow(
                app = app,
                label = label,
                pressure = pressure,
                modifier = null,
                onChange = onChange as (Double) -> Unit,
                `$composer` = `$composer`,
                `$changed` = 24576,
                `$default` = 0b1000,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
