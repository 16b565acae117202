/*
 * Shows the favorite recipes sheet and forwards onFavorite. Back navigation pops the router's
 * sheet stack through a callback remembered per router.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rendavan.divekit.GasRecipe

// MARK: - 根：收藏配方 sheet

@Composable
internal fun FavoriteRecipesContent(onFavorite: (GasRecipe) -> Unit, router: Router) {
    val onBack = remember(router) { { router.sheets.pop() } }
    FavoriteRecipesView(onPick = onFavorite, onBack = onBack)
}
