/*
 * Renders the deco-stage ascent rate row, bounded by InputRange.decoAscentRate, and writes changes
 * only to decoAscentRate, leaving ascentRate untouched.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.InputRange

@Composable
fun DecoAscentRowContent(settings: AppSettings, profile: MutableState<DiveProfile>) {
    DepthRateRow(settings, loc("减压段上升速率"), profile.value.decoAscentRate, InputRange.decoAscentRate) {
        editProfile(profile) { v -> v.decoAscentRate = it }
    }
}
