/*
 * Reads the booster flag from the problem passed in and writes changes only through
 * store.editProblem.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.BlendProblem

internal class BlenderBoosterToggle(private val problem: BlendProblem, private val store: BlenderStore) {
    @Composable
    operator fun invoke() {
        ToggleRow(label = loc("Booster"), value = problem.booster, onCheckedChange = { v -> store.editProblem { booster = v } })
    }
}
