/*
 * Renders the recent-mix strip inside a padded box aligned to the top start. It feeds the strip
 * the recent targets that RecentMixes.shown returns for the store, along with the current target
 * gas.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.Gas
import com.rendavan.divekit.GasRecipe
import com.rendavan.divekit.RecentMixes

// MARK: - 根：最近配气

@Composable
internal fun RecentMixBox(
    store: BlenderStore,
    problem: BlendProblem,
) {
    Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
    // Picking a recent target replaces only targetGas in the problem, while applying hands the
    // whole GasRecipe to store.apply. Both lambdas are remembered per store.
    RecentMixStrip(
        mixes = RecentMixes.shown(store.recentTargets),
        current = problem.targetGas,
        onPick = remember(store) { { g: Gas -> store.editProblem { targetGas = g } } },
        onFavorite = remember(store) { { r: GasRecipe -> store.apply(r) } },
    )
    }
}
