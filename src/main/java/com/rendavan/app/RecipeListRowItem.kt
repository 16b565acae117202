/*
 * Renders one recipe row and, for user recipes, opens the menu by writing the recipe into shared
 * menu state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.GasRecipe

/// A user recipe row with its more-menu. The shared `RecipeRow` is passed an
/// `onMenu`; built-in recipes have no such action, so they omit it (and
/// the menu with it).
internal class RecipeListRowItem(
    private val recipe: GasRecipe,
    private val menu: MutableState<GasRecipe>
) {
    @Composable
    operator fun invoke() {
        // Since built-ins get a null onMenu, menu is never set to a built-in recipe here.
        RecipeRow(recipe, null, onLongPress = if (recipe.builtIn) null
            else { -> menu.value = recipe })
    }
}
