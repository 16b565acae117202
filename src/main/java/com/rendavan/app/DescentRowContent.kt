/*
 * Renders the descent rate row: DepthRateRow receives settings, the current rate and
 * InputRange.descentRate, and its callback stores the new rate via editProfile.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.InputRange

@Composable
fun DescentRowContent(settings: AppSettings, profile: MutableState<DiveProfile>) {
    DepthRateRow(settings, loc("下潜速率"), profile.value.descentRate, InputRange.descentRate) {
        editProfile(profile) { v -> v.descentRate = it }
    }
}
