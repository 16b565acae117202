/*
 * Shows a labeled switch for the profile's canBeBailout flag, reading the current value through
 * readProfile and writing each toggle back into the shared profile state through editProfile.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile

/**
 * Bailout-eligible switch ("可用作逃生").
 */
internal class BailoutToggleContent(
    private val profile: MutableState<DiveProfile>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val strEligible = loc("可用作逃生")
        val eligible = readProfile(profile).canBeBailout
        ToggleRow(
            label = strEligible,
            value = eligible,
        ) { on -> editProfile(profile) { it.canBeBailout = on } }
    }
}
