/*
 * Renders the cooling factor row of the calibration view as a composable lambda over the held
 * ThermalCalibration, passing a label and the formatted value to LabelRow.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

import com.rendavan.divekit.ThermalCalibration
import com.rendavan.divekit.format

class CalibrationCoolFactorRow(
    private val cal: ThermalCalibration,
) {
    @Composable
    operator fun invoke() {
        // coolFactor uses the %.2f pattern, giving two decimal places, so 0.5 shows as 0.50.
        LabelRow(
            label = loc("冷却系数"),
            value = format("%.2f", cal.coolFactor),
        )
    }
}
