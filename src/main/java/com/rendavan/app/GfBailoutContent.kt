/*
 * Renders one GF row bound to the profile's gfBailout value and sends each edit back through
 * editProfile on the shared profile state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile

internal class GfBailoutContent(
    private val profile: MutableState<DiveProfile>,
) {
    @Composable
    operator fun invoke() {
        val p = profile.value
        GFRow(loc("逃生 GF"), p.gfBailout) { v -> editProfile(profile) { it.gfBailout = v } }
    }
}
