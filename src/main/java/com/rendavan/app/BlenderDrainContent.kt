/*
 * Renders the allow-drain toggle for the blend problem. Each run reads the current allowDrain flag
 * from the problem, and a remembered callback writes the toggled flag back inside the store's
 * problem edit.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rendavan.divekit.BlendProblem

internal class BlenderDrainContent(
    private val problem: BlendProblem,
    private val store: BlenderStore,
) {
    @Composable
    operator fun invoke() {
        val allowDrain: Boolean = this.problem.allowDrain
        // The callback is built on first composition and rebuilt only when a different store
        // instance arrives, so repeated recompositions give ToggleRow the same lambda.
        val onChange = remember(store) {
            { enabled: Boolean ->
                store.editProblem {
                    // The flag is stored exactly as the toggle reports it; no other field of
                    // the problem is touched.
                    this.allowDrain = enabled
                }
            }
        }
        // The label text goes through loc, and allowDrain is the toggle's current state.
        ToggleRow(loc("允许放气"), allowDrain, onCheckedChange = onChange)
    }
}
