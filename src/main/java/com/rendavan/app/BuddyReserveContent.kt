/*
 * Shows an on/off toggle for the profile's buddyReserve flag; each flip passes the new Boolean to
 * editProfile along with the shared profile state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile

internal class BuddyReserveContent(
    private val profile: MutableState<DiveProfile>,
) {
    @Composable
    operator fun invoke() {
        val p = profile.value
        ToggleRow(loc("潜伴底部气体保留"), p.buddyReserve) { v -> editProfile(profile) { it.buddyReserve = v } }
    }
}
