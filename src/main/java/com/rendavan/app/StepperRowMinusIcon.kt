/*
 * Draws the minus glyph of a stepper, white while value is above range.start and tertiary-coloured
 * at the lower bound, using the same test that disables its button.
 */
package com.rendavan.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class StepperRowMinusIcon(
    private val value: Double,
    private val range: ClosedFloatingPointRange<Double>,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.Remove,
            contentDescription = "−",
            tint = if (value > range.start) Color.White else AppColors.tertiary,
        )
    }
}
