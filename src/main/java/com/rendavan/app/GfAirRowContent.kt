/*
 * Shows a GFRow for the profile's gfAir value under the air / nitrox label, writing each change
 * back to the shared profile state through editProfile.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile

internal class GfAirRowContent(
    private val profile: MutableState<DiveProfile>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val strAirNx = loc("空气 / 高氧")
        val gfAir = readProfile(profile).gfAir
        GFRow(label = strAirNx, value = gfAir) { v -> editProfile(profile) { it.gfAir = v } }
    }
}
