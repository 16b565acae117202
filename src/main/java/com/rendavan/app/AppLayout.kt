/*
 * Defines fixed dp values that screens use for insets and for gaps between sections.
 */
package com.rendavan.app

import androidx.compose.ui.unit.dp

/** Spacing values shared by several screens. */
object AppLayout {
    val inset = 16.dp
    val sectionSpacing = 20.dp
}
