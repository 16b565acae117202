/*
 * Binds the model-name text field to the shared editor state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CCRModel

@Composable
internal fun CCRModelEditorNameField(modelState: MutableState<CCRModel>) {
    // Each edit writes a copy back, so the model's other fields are kept.
    TextFieldRow(loc("型号名称"), value = modelState.value.model,
        onValueChange = { modelState.value = modelState.value.copy(model = it) })
}
