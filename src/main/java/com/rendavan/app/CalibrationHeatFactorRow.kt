/*
 * Renders the heat factor row of the calibration view as a composable lambda over the held
 * ThermalCalibration, passing a label and the formatted value to LabelRow.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.rendavan.divekit.ThermalCalibration
import com.rendavan.divekit.format

private class CalibrationHeatFactorRow(
    private val cal: ThermalCalibration,
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C850@48742L53:BlendSteps.kt#cbr536")
        // Skipped when $changed marks no change (low bits 0b10) and the composer is skipping.
        if (`$changed` and 0b0011 == 0b0010 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            // Tracing brackets the row only while a trace is running.
            if (isTraceInProgress()) {
                traceEventStart(
                    776083169, `$changed`, -1,
                    "com.rendavan.app.CalibrationView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlendSteps.kt:850)",
                )
            }
            // heatFactor is formatted with the %.2f pattern for two decimal places, so 1.234 shows
            // as 1.23.
            LabelRow(
                label = loc("升温系数"),
                value = format("%.2f", cal.heatFactor),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
