/*
 * Shows and edits the setpoint at index 0 of the model through a PPO2 row bounded by
 * InputRange.setpoint, writing edits back through setSp.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CCRModel
import com.rendavan.divekit.InputRange

@Composable
fun CCRLowSetpointRow(model: MutableState<CCRModel>) {
    val d = spOf(model, 0, 0.7)
    PPO2Row(loc("低 SP"), d, InputRange.setpoint) { setSp(model, 0, it) }
}
