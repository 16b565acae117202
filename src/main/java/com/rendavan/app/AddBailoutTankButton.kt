/*
 * Shows an add-tank action row that opens the picker with the bailoutTank target and no id. The
 * row is disabled while plan.canAddBailoutTank is false.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rendavan.divekit.SavedPlan

@Composable
fun AddBailoutTankButton(
    plan: SavedPlan,
    openPicker: (PickerTarget, String?) -> Unit,
) {
    val text = "＋ ${loc("添加 OC 逃生气瓶")}"
    val canAddBailoutTank = plan.canAddBailoutTank
    val onAdd = remember(openPicker) {
        { openPicker(PickerTarget.bailoutTank, null) }
    }
    ActionRow(
        label = text,
        enabled = canAddBailoutTank,
        onClick = onAdd,
    )
}
