/*
 * Shows a ppO₂ row for bailoutMaxPPO2, limited to InputRange.profilePPO2Max, and routes every
 * change through editProfile into the shared profile state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.InputRange

internal class BailoutMaxPpo2Content(
    private val profile: MutableState<DiveProfile>,
) {
    @Composable
    operator fun invoke() {
        val p = profile.value
        PPO2Row(loc("逃生 ppO₂ 上限"), p.bailoutMaxPPO2, InputRange.profilePPO2Max) { v -> editProfile(profile) { it.bailoutMaxPPO2 = v } }
    }
}
