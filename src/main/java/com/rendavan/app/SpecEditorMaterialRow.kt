/*
 * Shows a picker over every TankMaterial for the spec held in caller-owned state, labelling each
 * entry by its title and storing the chosen material.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.TankMaterial
import com.rendavan.divekit.diveJson
import kotlinx.serialization.encodeToString

/** 材质 */
internal class SpecEditorMaterialRow(private val specState: MutableState<CylinderSpec>) {

    @Composable
    operator fun invoke() {
        // The spec is cloned by a JSON encode and decode, so the state gets a new instance rather
        // than an in-place change that would not register.
        PickerRow(loc("材质"), TankMaterial.entries, specState.value.material, { it.title })
        { v -> val m = diveJson.decodeFromString<CylinderSpec>(diveJson.encodeToString(specState.value)); m.material = v; specState.value = m }
    }
}
