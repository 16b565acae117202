/*
 * Renders a three-way water type selector whose chosen option is stored on the profile's water
 * field.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.WaterType

@Composable
fun SegmentedRowContent(profile: MutableState<DiveProfile>) {
    SegmentedRow {
        Segmented(listOf(WaterType.en13319, WaterType.fresh, WaterType.salt), profile.value.water, {
            when (it) {
                // The EN13319 label is a fixed string, while the fresh and salt labels go through
                // loc.
                WaterType.en13319 -> "EN13319"; WaterType.fresh -> loc("淡水"); WaterType.salt -> loc("海水")
            }
        }) { editProfile(profile) { v -> v.water = it } }
    }
}
