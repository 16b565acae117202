/*
 * Edits the spec's working pressure through PressureRow, which gets the app settings and
 * InputRange.workingPressure, and stores each value in a fresh copy held by specState.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.diveJson

@Composable
fun SpecEditorPressureRow(settings: AppSettings, specState: MutableState<CylinderSpec>) {
    PressureRow(
        settings, loc("工作压力"),
        specState.value.workingPressure, InputRange.workingPressure,
    ) { v ->
        // JSON 往返得到独立副本后再改字段
        val next = diveJson.run {
            decodeFromString(CylinderSpec.serializer(), encodeToString(CylinderSpec.serializer(), specState.value))
        }
        // v is written to workingPressure as it is received, with no conversion or range check in
        // this callback.
        next.workingPressure = v
        specState.value = next
    }
}
