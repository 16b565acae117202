/*
 * Renders the average-alignment row of the calibration view as a composable lambda that holds the
 * settings and the spread, and shows them through LabelRow.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

class CalibrationAlignmentRow(
    private val app: AppSettings,
    private val spread: Double,
) {
    @Composable
    operator fun invoke() {
        // The shown text is a plus-minus sign prefixed to the string app.p1 returns for spread.
        LabelRow(
            label = loc("平均对齐"),
            value = "±" + (app.p1(spread)),
        )
    }
}
