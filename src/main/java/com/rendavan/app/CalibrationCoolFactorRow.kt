/*
 * Renders the cooling factor row of the calibration view as a composable lambda over the held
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

private class CalibrationCoolFactorRow(
    private val cal: ThermalCalibration,
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C851@48816L53:BlendSteps.kt#cbr536")
        // Skipped when the low bits of $changed are 0b10 and the composer is skipping, so the row
        // is left as it was.
        if (`$changed` and 0b0011 == 0b0010 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            // Start and end trace events are both gated on isTraceInProgress.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1808233280, `$changed`, -1,
                    "com.rendavan.app.CalibrationView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlendSteps.kt:851)",
                )
            }
            // coolFactor uses the %.2f pattern, giving two decimal places, so 0.5 shows as 0.50.
            LabelRow(
                label = loc("冷却系数"),
                value = format("%.2f", cal.coolFactor),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
