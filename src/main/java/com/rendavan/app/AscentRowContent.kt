/*
 * Renders the ascent rate row, bounded by InputRange.ascentRate; edits go only to ascentRate,
 * which is kept apart from decoAscentRate.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.InputRange

@Composable
fun AscentRowContent(settings: AppSettings, profile: MutableState<DiveProfile>) {
    DepthRateRow(settings, loc("上升速率（到首停）"), profile.value.ascentRate, InputRange.ascentRate) {
        editProfile(profile) { v -> v.ascentRate = it }
    }
}
