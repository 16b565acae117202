/*
 * Renders a picker row listing every CCRMount value; choosing one replaces the model state with a
 * copy carrying the new mount, so readers recompose.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CCRModel
import com.rendavan.divekit.CCRMount

@Composable
fun CCRMountPicker(model: MutableState<CCRModel>) = PickerRow(
    label = loc("佩戴方式"),
    options = CCRMount.entries,
    selected = model.value.mount,
    fmt = { it.localizedTitle },
    onSelect = { model.value = model.value.copy(mount = it) },
)
