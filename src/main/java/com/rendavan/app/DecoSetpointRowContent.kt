/*
 * Shows a PPO2 row bounded by InputRange.setpoint for the deco setpoint, writing edits back
 * through editProfile.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.InputRange

/** Deco setpoint row; shows the effective deco setpoint. */
internal class DecoSetpointRowContent(
    private val profile: MutableState<DiveProfile>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val strDecoSetpoint = loc("减压 SP")
        // The row displays effectiveDecoSetpoint, but edits are stored in decoSetpoint, so the
        // shown value and the written field are different properties.
        val decoSetpoint = readProfile(profile).effectiveDecoSetpoint
        PPO2Row(strDecoSetpoint, decoSetpoint, InputRange.setpoint) { v -> editProfile(profile) { it.decoSetpoint = v } }
    }
}
