/*
 * Composables that render numeric terms and editable inputs inside rows. Num shows a value
 * formatted by settings.p1n, with a smaller unit label beside it, and ValueBox stacks a caption
 * over a one-decimal number field. ValueBox is a RowScope extension, so it can only be called
 * inside a Row.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.ClosedFloatingPointRange

// One term of an equation: the formatted value followed by its unit label.
@Composable
private fun Num(settings: AppSettings, unit: String, value: Double, bold: Boolean, color: Color) = Row(
    Modifier.shrinkToFit(), verticalAlignment = Alignment.Bottom
) {
    Text(settings.p1n(value), color = color, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, fontSize = 18.sp, maxLines = 1)
    // Under Row's bottom alignment, the 2dp bottom padding lifts the 10sp unit a little above the
    // 18sp value's bottom edge.
    Text(unit, modifier = Modifier.padding(start = 2.dp, bottom = 2.dp), color = AppColors.secondary, fontSize = 10.sp, maxLines = 1)
}

@Composable
private fun RowScope.ValueBox(label: String, value: Double, range: ClosedFloatingPointRange<Double>, onUpdate: (Double) -> Unit) {
    // weight(1f) gives each ValueBox in the same Row an equal share of the width.
    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = AppColors.secondary, fontSize = 12.sp)
        // The caller owns value: edits reach it only through onUpdate, which must feed the new
        // number back in.
        LiveNumberField(value, onUpdate, modifier = Modifier.fillMaxWidth(), decimals = 1, valueRange = range, width = 96.dp, textAlign = TextAlign.Center)
    }
}
