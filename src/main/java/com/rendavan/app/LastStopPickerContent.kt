/*
 * Renders a picker that sets the profile's last stop depth.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rendavan.divekit.DiveProfile

@Composable
fun LastStopPickerContent(settings: AppSettings, profile: MutableState<DiveProfile>) {
    // Only 3.0 and 6.0 are offered, and settings.depth builds each option's label.
    PickerRow(loc("最后一站"), listOf(3.0, 6.0), profile.value.lastStopDepth, { settings.depth(it) }) {
        editProfile(profile) { v -> v.lastStopDepth = it }
    }
}
