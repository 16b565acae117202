/*
 * Action row that asks the catalog store to revert the current model by its id and then leaves the
 * screen.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CCRModel

@Composable
fun CCRRestoreDefaultsRow(catalog: CCRCatalogStore, onBack: () -> Unit, model: MutableState<CCRModel>) = ActionRow(
    label = loc("恢复默认"),
) {
    catalog.revertModel(model.value.id)
    // Runs after the revert, so the store has already changed when the caller navigates away.
    onBack()
}
