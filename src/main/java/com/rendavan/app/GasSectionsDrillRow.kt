/*
 * Shows the bailout drill entry row, which calls openDrill when tapped.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

@Composable
internal fun DrillRow(openDrill: () -> Unit) {
    ActionRow("⛑ " + loc("逃生气体演练"), onClick = openDrill)
}
