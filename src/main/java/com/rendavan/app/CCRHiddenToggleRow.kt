/*
 * Toggle row whose checked state is read from the catalog store for the current model; changes are
 * written to the catalog by model id, not to the model state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CCRModel

@Composable
fun CCRHiddenToggleRow(catalog: CCRCatalogStore, model: MutableState<CCRModel>) = ToggleRow(
    label = loc("隐藏"),
    value = catalog.isHidden(model.value),
) { catalog.setHidden(it, model.value.id) }
