/*
 * Carries one label and value pair for display, tinted white unless given.
 */
package com.rendavan.app

import androidx.compose.ui.graphics.Color

data class SummaryItem(val label: String, val value: String, val tint: Color = Color.White)
