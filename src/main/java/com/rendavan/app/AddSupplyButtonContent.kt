/*
 * Shows a localized add row; clicking it passes onEdit a new supply with o2 100.0, pressure 150.0
 * and volume 50.0.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rendavan.divekit.BlendSupply

@Composable
internal fun AddSupplyButtonContent(onEdit: (BlendSupply) -> Unit) {
    val label = "＋ ${loc("添加气源")}"
    val onAdd = remember(onEdit) { { onEdit(BlendSupply(o2 = 100.0, pressure = 150.0, volume = 50.0)); Unit } }
    ActionRow(label, onClick = onAdd)
}
