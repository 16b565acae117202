/*
 * Binds the supply's enabled flag to a localized ToggleRow; flipping it copies the current supply
 * with the new value into supplyState, leaving other fields unchanged.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rendavan.divekit.BlendSupply

@Composable
internal fun EnabledRowContent(supplyState: MutableState<BlendSupply>) {
    val label = loc("启用")
    val value = supplyState.value.enabled
    val onValue = remember { { v: Boolean ->
        supplyState.value = supplyState.value.copy(enabled = v)
        Unit
    } }
    ToggleRow(label, value, onCheckedChange = onValue)
}
