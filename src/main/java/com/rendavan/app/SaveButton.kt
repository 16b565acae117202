/*
 * Renders a bar button that saves the edited recipe through upsertRecipe, enabled only while
 * the edit is valid.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rendavan.divekit.GasRecipe

@Composable
internal fun SaveButton(
    valid: Boolean,
    store: BlenderStore,
    edited: GasRecipe,
    onClose: () -> Unit,
) {
    // The click lambda is rebuilt whenever the store, the edited recipe or the close callback
    // changes, so it never saves an older recipe.
    val onClick = remember(store, edited, onClose) {
        { store.upsertRecipe(edited); onClose() }
    }
    BarButton(
        label = loc("保存"),
        enabled = valid,
        true,
        onClick = onClick,
    )
}
