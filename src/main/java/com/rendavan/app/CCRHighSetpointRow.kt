/*
 * Shows and edits the setpoint at index 1 of the model through a PPO2 row bounded by
 * InputRange.setpoint, writing edits back through setSp.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CCRModel
import com.rendavan.divekit.InputRange

@Composable
fun CCRHighSetpointRow(model: MutableState<CCRModel>) {
    val d = spOf(model, 1, 1.3)
    PPO2Row(loc("高 SP"), d, InputRange.setpoint) { setSp(model, 1, it) }
}
