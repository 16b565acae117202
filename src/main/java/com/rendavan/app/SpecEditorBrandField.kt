/*
 * Binds the optional brand text field to the shared spec state and puts a fresh copy into
 * specState on every edit.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.diveJson

@Composable
fun SpecEditorBrandField(specState: MutableState<CylinderSpec>) {
    TextFieldRow(loc("品牌（可空）"), specState.value.brand) { v ->
        // JSON 往返得到独立副本后再改字段
        val next = diveJson.run {
            decodeFromString(CylinderSpec.serializer(), encodeToString(CylinderSpec.serializer(), specState.value))
        }
        next.brand = v
        // Storing a new object counts as a write to specState; changing a field of the object it
        // already holds would not.
        specState.value = next
    }
}
