/*
 * Gathers composable rows in call order for a section to render later; nothing is deduplicated or
 * removed.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.RecomposeScope

/// Collects `row` content in order.
class SectionScope {
    internal val rows = mutableListOf<@Composable () -> Unit>()
    /** The section that rendered these rows; a row added after that (the content lambda rerun on its own) recomposes it. */
    internal var owner: RecomposeScope? = null

    /// Add a row to the section.
    fun row(content: @Composable () -> Unit) {
        rows.add(content)
        owner?.invalidate()
    }
}
