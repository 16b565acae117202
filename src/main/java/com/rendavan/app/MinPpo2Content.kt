/*
 * Shows a ppO₂ row for minPPO2, bounded by InputRange.minPPO2, a range separate from the
 * profilePPO2Max used by the maximum ppO₂ rows.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.InputRange

internal class MinPpo2Content(
    private val profile: MutableState<DiveProfile>,
) {
    @Composable
    operator fun invoke() {
        val p = profile.value
        PPO2Row(loc("最低 ppO₂"), p.minPPO2, InputRange.minPPO2) { v -> editProfile(profile) { it.minPPO2 = v } }
    }
}
