/*
 * Edits the spec's name in a text row. Each change copies the current spec, sets name and writes
 * the copy back to specState.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.diveJson

@Composable
fun SpecEditorNameField(specState: MutableState<CylinderSpec>) {
    TextFieldRow(loc("名称（如 S80、12 L）"), specState.value.name) { v ->
        // JSON 往返得到独立副本后再改字段
        val next = diveJson.run {
            // specState.value is read when the callback runs, so the copy keeps the edits made
            // through the other fields.
            decodeFromString(CylinderSpec.serializer(), encodeToString(CylinderSpec.serializer(), specState.value))
        }
        next.name = v
        specState.value = next
    }
}
