/*
 * Feeds a recipe's gas and title to GasInfoView and keeps no state of its own.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.GasRecipe

/// Gas breakdown for a recipe, shown in a sheet that closes by popping the
/// router's sheet stack.
internal class RecipeRowInfo(private val recipe: GasRecipe, private val router: Router) {
    @Composable operator fun invoke() {
        GasInfoView(gas = recipe.gas, title = recipe.title, onBack = { router.sheets.pop() })
    }
}
