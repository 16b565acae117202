/*
 * Binds a boolean state to the target-pressure toggle row, and flipping the switch writes the new
 * value straight into that state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The "目标压力" on/off switch. */
@Composable
internal fun HasPressureToggle(
    hasPressureState: MutableState<Boolean>,
) {
    val label = loc("目标压力")
    val isOn = hasPressureState.value
    // Keyless remember: the lambda stays bound to the first hasPressureState object across
    // recompositions.
    val onToggle = remember {
        { v: Boolean -> hasPressureState.value = v }
    }
    ToggleRow(
        label = label,
        value = isOn,
        onCheckedChange = onToggle,
    )
}
