/*
 * Lays out the recent top-up strip in a padded, top-start box, passing the current topGas so the
 * strip can mark the selection.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.Gas
import com.rendavan.divekit.RecentMixes

/// The shared `RecentMixStrip` for the top-up sheet, with the top-up default
/// quick-picks. Picking a mix or a recipe sets the same `topGas` the digits edit.
internal class TopUpViewStrip(private val store: BlenderStore, private val topGas: MutableState<Gas>) {
    @Composable
    operator fun invoke() {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), contentAlignment = Alignment.TopStart) {
            // RecentMixes.shown builds the list from store.recentTopUps with topUpDefaults passed
            // as defaults; the mix callback stores its Gas directly, while the recipe callback
            // keeps only it.gas.
            RecentMixStrip(RecentMixes.shown(store.recentTopUps, defaults = RecentMixes.topUpDefaults),
                topGas.value, { topGas.value = it }, { topGas.value = it.gas })
        }
    }
}
