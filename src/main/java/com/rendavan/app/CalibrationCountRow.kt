/*
 * Renders the learned-count row of the calibration view as a composable lambda that reads only the
 * ThermalCalibration it holds and shows it through LabelRow.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

import com.rendavan.divekit.ThermalCalibration

class CalibrationCountRow(
    private val cal: ThermalCalibration,
) {
    @Composable
    operator fun invoke() {
        // count is shown through toString, a plain integer with no unit.
        LabelRow(
            label = loc("已学次数"),
            value = cal.count.toString(),
        )
    }
}
