/*
 * Shows a GFRow for the profile's gfNormoxic value, writing each change back through editProfile.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile

internal class GfNormoxicRowContent(
    private val profile: MutableState<DiveProfile>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // The O₂ ≥ 18 bound in this label is the complement of the hypoxic row's O₂ < 18 label.
        val strNormoxicTx = loc("常氧三混 (O₂ ≥ 18)")
        val gfNormoxic = readProfile(profile).gfNormoxic
        GFRow(
            label = strNormoxicTx,
            value = gfNormoxic,
        ) { v -> editProfile(profile) { it.gfNormoxic = v } }
    }
}
