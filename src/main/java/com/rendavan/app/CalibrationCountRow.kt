/*
 * Renders the learned-count row of the calibration view as a composable lambda that reads only the
 * ThermalCalibration it holds and shows it through LabelRow.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.rendavan.divekit.ThermalCalibration

private class CalibrationCountRow(
    private val cal: ThermalCalibration,
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C849@48684L37:BlendSteps.kt#cbr536")
        // Skips when the low two bits of $changed are 0b10 and the composer is skipping, keeping
        // the previous row.
        if (`$changed` and 0b0011 == 0b0010 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1316652168, `$changed`, -1,
                    "com.rendavan.app.CalibrationView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlendSteps.kt:849)",
                )
            }
            // count is shown through toString, a plain integer with no unit.
            LabelRow(
                label = loc("已学次数"),
                value = cal.count.toString(),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
