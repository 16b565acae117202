/*
 * Draws the buddy RMV row from buddyRMV, using the same InputRange.rmv bounds and settings-aware
 * RMVRow as the diver's own bottom and deco RMV rows.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.InputRange

internal class BuddyRmvContent(
    private val settings: AppSettings,
    private val profile: MutableState<DiveProfile>,
) {
    @Composable
    operator fun invoke() {
        val p = profile.value
        RMVRow(settings, loc("潜伴 RMV"), p.buddyRMV, InputRange.rmv) { v -> editProfile(profile) { it.buddyRMV = v } }
    }
}
