/*
 * Shows a PPO2 row for the profile's highSetpoint, bounded by InputRange.setpoint, and writes each
 * entered value back to the shared profile state through editProfile.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.InputRange

/** Bottom setpoint row. */
internal class HighSetpointRowContent(
    private val profile: MutableState<DiveProfile>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val strHighSetpoint = loc("底部 SP")
        val highSetpoint = readProfile(profile).highSetpoint
        PPO2Row(strHighSetpoint, highSetpoint, InputRange.setpoint) { v -> editProfile(profile) { it.highSetpoint = v } }
    }
}
