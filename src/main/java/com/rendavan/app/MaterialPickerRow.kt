/*
 * Picks the tank material from all TankMaterial entries, labelled by their titles.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rendavan.divekit.Tank
import com.rendavan.divekit.TankMaterial

/** 材质。 */
class MaterialPickerRow(
    private val tank: MutableState<Tank>,
) {
    @Composable
    fun Content() {
            PickerRow(loc("材质"), TankMaterial.entries, readTank(tank).material,
                fmt = { m -> m.title },
                // 换材质后浮力改为估算值
                onSelect = { v -> changeTank(tank, { if (v != material) buoyancyEstimated = true; material = v }, true) },
            )
    }
}
