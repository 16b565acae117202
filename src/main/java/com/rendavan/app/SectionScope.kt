/*
 * Gathers composable rows in call order for a section to render later; nothing is deduplicated or
 * removed.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

/// Collects `row` content in order.
class SectionScope {
    internal val rows = mutableListOf<@Composable () -> Unit>()

    /// Add a row to the section.
    fun row(content: @Composable () -> Unit) {
        rows.add(content)
    }
}
