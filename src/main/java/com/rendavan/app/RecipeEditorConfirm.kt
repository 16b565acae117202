/*
 * Confirm button for the recipe editor whose label follows validity; tapping it always clears the
 * pending discard prompt before acting.
 */
package com.rendavan.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.GasRecipe

internal class RecipeEditorConfirm(
    private val valid: Boolean,
    private val store: BlenderStore,
    private val edited: GasRecipe,
    private val onClose: () -> Unit,
    private val askDiscard: MutableState<Boolean>
) {
    @Composable operator fun invoke() {
        // Valid edits are saved through upsertRecipe before closing; invalid ones close at once
        // without saving.
        TextButton(onClick = {
            askDiscard.value = false
            if (valid) { store.upsertRecipe(edited); onClose() } else onClose()
        }) { SaveLabel(valid) }
    }
}
