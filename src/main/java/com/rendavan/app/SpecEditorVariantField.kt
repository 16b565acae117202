/*
 * Edits the optional variant or note text of the spec in specState, with the same copy-then-assign
 * steps as the sibling fields.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.diveJson

@Composable
fun SpecEditorVariantField(specState: MutableState<CylinderSpec>) {
    TextFieldRow(loc("型号 / 备注（可空）"), specState.value.variant) { v ->
        // JSON 往返得到独立副本后再改字段
        val next = diveJson.run {
            decodeFromString(CylinderSpec.serializer(), encodeToString(CylinderSpec.serializer(), specState.value))
        }
        // Only variant changes; every other field keeps the value it had in specState.
        next.variant = v
        specState.value = next
    }
}
