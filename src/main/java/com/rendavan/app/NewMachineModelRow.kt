/*
 * Shows one model, and tapping it hands that model's id to onPick.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRModel

@Composable
fun NewMachineModelRow(
    model: CCRModel,
    onPick: (String?) -> Unit,
) {
    ModelRow(model, onClick = { onPick(model.id) })
}
