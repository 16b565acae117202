/*
 * Draws the RMV row for rmvDeco and shares InputRange.rmv and the settings-aware RMVRow with the
 * bottom and buddy RMV rows.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.InputRange

internal class RmvDecoContent(
    private val settings: AppSettings,
    private val profile: MutableState<DiveProfile>,
) {
    @Composable
    operator fun invoke() {
        val p = profile.value
        // The editProfile block assigns only rmvDeco, and no other profile field is touched here.
        RMVRow(settings, loc("减压"), p.rmvDeco, InputRange.rmv) { v -> editProfile(profile) { it.rmvDeco = v } }
    }
}
