/*
 * Edits the spec's water volume as a numeric row labelled in litres, passing InputRange.tankVolume
 * to NumberRow and storing each value in a fresh copy.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.diveJson

@Composable
fun SpecEditorWaterVolumeField(specState: MutableState<CylinderSpec>) {
    NumberRow(
        loc("水容积"), specState.value.waterVolume, "L", 1,
        InputRange.tankVolume,
    ) { v ->
        // JSON 往返得到独立副本后再改字段
        val next = diveJson.run {
            decodeFromString(CylinderSpec.serializer(), encodeToString(CylinderSpec.serializer(), specState.value))
        }
        // v is stored as it is received, and this callback applies no bounds of its own.
        next.waterVolume = v
        specState.value = next
    }
}
