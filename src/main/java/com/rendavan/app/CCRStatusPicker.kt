/*
 * Renders a picker row listing every CCRStatus value; choosing one replaces the model state with a
 * copy carrying the new status, so readers recompose.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CCRModel
import com.rendavan.divekit.CCRStatus

@Composable
fun CCRStatusPicker(model: MutableState<CCRModel>) = PickerRow(
    label = loc("状态"),
    options = CCRStatus.entries,
    selected = model.value.status,
    fmt = { it.localizedTitle },
    onSelect = { model.value = model.value.copy(status = it) },
)
