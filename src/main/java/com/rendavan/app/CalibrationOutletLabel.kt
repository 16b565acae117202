/*
 * Shows outletC rounded to whole degrees Celsius with a leading plus sign, beside the number of entries
 * in cal.outlet.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.ThermalCalibration
import com.rendavan.divekit.format

class CalibrationOutletLabel(
    private val outletC: Double,
    private val cal: ThermalCalibration,
) {
    @Composable
    operator fun invoke() {
        LabelRow(loc("出气温度"), locf("+%@（已学 %d 次）", format("%.0f °C", outletC), cal.outlet.size))
    }
}
