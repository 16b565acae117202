/*
 * Shows the bottom-phase maximum ppO₂ row for maxPPO2Bottom, which shares
 * InputRange.profilePPO2Max with the bailout limit; changes are written back through editProfile.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.InputRange

internal class MaxPpo2BottomContent(
    private val profile: MutableState<DiveProfile>,
) {
    @Composable
    operator fun invoke() {
        val p = profile.value
        PPO2Row(loc("底部上限"), p.maxPPO2Bottom, InputRange.profilePPO2Max) { v -> editProfile(profile) { it.maxPPO2Bottom = v } }
    }
}
