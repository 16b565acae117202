/*
 * Renders the average-alignment row of the calibration view as a composable lambda that holds the
 * settings and the Double s, and shows them through LabelRow.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class CalibrationAlignmentRow(
    private val app: AppSettings,
    private val s: Double,
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C852@48913L38:BlendSteps.kt#cbr536")
        // When the low two bits of $changed are 0b10 and the composer is skipping, the row is not
        // rebuilt.
        if (`$changed` and 0b0011 == 0b0010 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1032038412, `$changed`, -1,
                    "com.rendavan.app.CalibrationView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlendSteps.kt:852)",
                )
            }
            // The shown text is a plus-minus sign prefixed to the string app.p1 returns for s.
            LabelRow(
                label = loc("平均对齐"),
                value = "±" + (app.p1(s)),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
