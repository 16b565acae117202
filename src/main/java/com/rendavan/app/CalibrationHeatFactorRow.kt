/*
 * Renders the heat factor row of the calibration view as a composable lambda over the held
 * ThermalCalibration, passing a label and the formatted value to LabelRow.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

import com.rendavan.divekit.ThermalCalibration
import com.rendavan.divekit.format

class CalibrationHeatFactorRow(
    private val cal: ThermalCalibration,
) {
    @Composable
    operator fun invoke() {
        // heatFactor is formatted with the %.2f pattern for two decimal places, so 1.234 shows
        // as 1.23.
        LabelRow(
            label = loc("升温系数"),
            value = format("%.2f", cal.heatFactor),
        )
    }
}
