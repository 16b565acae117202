/*
 * Draws the text n in the accent colour at 13 sp; the RowScope receiver limits it to row content.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.OutlinedButtonLabel(n: String) {
    Text(n, color = AppColors.accent, fontSize = 13.sp)
}
