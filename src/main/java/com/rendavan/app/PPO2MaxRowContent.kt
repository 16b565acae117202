/*
 * Renders one row showing the profile's deco PPO2 ceiling, bounded by InputRange.profilePPO2Max,
 * and writes each edit to maxPPO2Deco through editProfile.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.InputRange

@Composable
fun PPO2MaxRowContent(profile: MutableState<DiveProfile>) {
    PPO2Row(loc("减压上限"), profile.value.maxPPO2Deco, InputRange.profilePPO2Max) {
        editProfile(profile) { v -> v.maxPPO2Deco = it }
    }
}
