/*
 * Draws a minus/plus control that holds no state of its own: each tap reports a new value through
 * onChange, and the caller must store it and pass it back as value for the next tap to build on.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.ClosedFloatingPointRange

// Stepper button row: a rounded, input-filled row with a decrease and an increase
// button, and each button moves the value by the step, clamped to the range.
@Composable
fun StepperButtons(
    value: Double,
    range: ClosedFloatingPointRange<Double>,
    step: Double = 1.0,
    onChange: (Double) -> Unit
) {
    // The background is clipped to the same 8dp rounded shape, so the two fixed-size buttons sit
    // inside one rounded filled strip.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.background(color = AppColors.inputFill, shape = RoundedCornerShape(8.dp))
    ) {
        // Only the lower bound is checked here: with range 0.0..10.0 and step 1.0, value 0.5 gives
        // max(0.0, -0.5) = 0.0.
        IconButton(
            onClick = {
                onChange(max(range.start, value - step))
            },
            modifier = Modifier.size(width = 40.dp, height = 32.dp),
            content = { Text("-") }
        )
        // Only the upper bound is checked here: value 9.5 with step 1.0 gives min(10.0, 10.5) =
        // 10.0.
        IconButton(
            onClick = {
                onChange(min(range.endInclusive, value + step))
            },
            modifier = Modifier.size(width = 40.dp, height = 32.dp),
            content = { Text("+") }
        )
    }
}
