/*
 * Lets the editor choose the model type from every CCRType entry, each shown by its localized
 * title.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CCRModel
import com.rendavan.divekit.CCRType

@Composable
internal fun CCRModelEditorTypePicker(modelState: MutableState<CCRModel>) {
    // A selection writes a copied model back, so other fields stay unchanged and the new state
    // triggers recomposition.
    PickerRow(label = loc("类型"), options = CCRType.entries,
        selected = modelState.value.type, fmt = { it.localizedTitle },
        onSelect = { modelState.value = modelState.value.copy(type = it) })
}
