/*
 * Draws the RMV row for rmvBottom, bounded by InputRange.rmv, and passes settings through to
 * RMVRow.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.InputRange

internal class RmvBottomContent(
    private val settings: AppSettings,
    private val profile: MutableState<DiveProfile>,
) {
    @Composable
    operator fun invoke() {
        // Reading profile.value during composition makes this row recompose whenever the profile
        // state changes.
        val p = profile.value
        RMVRow(settings, loc("底部"), p.rmvBottom, InputRange.rmv) { v -> editProfile(profile) { it.rmvBottom = v } }
    }
}
