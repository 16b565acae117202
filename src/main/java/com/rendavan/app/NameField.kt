/*
 * Binds the recipe's optional name to a text field and writes each edit back into the shared
 * recipe state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rendavan.divekit.GasRecipe

/** The "名称（可选）" name field. */
@Composable
internal fun NameField(
    recipeState: MutableState<GasRecipe>,
) {
    val label = loc("名称（可选）")
    val value = recipeState.value.name
    // Remembered with no keys, so the callback stays tied to the first recipeState passed in; it
    // reads the current value when called and replaces only the name.
    val onValueChange = remember {
        { v: String -> recipeState.value = recipeState.value.copy(name = v) }
    }
    TextFieldRow(
        label = label,
        value = value,
        onValueChange = onValueChange,
    )
}
