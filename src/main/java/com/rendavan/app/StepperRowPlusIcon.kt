/*
 * Draws the plus glyph of a stepper, white while value is below range.endInclusive and
 * tertiary-coloured at the upper bound, using the same test that disables its button.
 */
package com.rendavan.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class StepperRowPlusIcon(
    private val value: Double,
    private val range: ClosedFloatingPointRange<Double>,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.Add,
            contentDescription = "+",
            tint = if (value < range.endInclusive) Color.White else AppColors.tertiary,
        )
    }
}
