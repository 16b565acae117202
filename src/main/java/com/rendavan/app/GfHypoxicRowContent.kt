/*
 * Shows a GFRow for the profile's gfHypoxic value, writing each change back through editProfile.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile

internal class GfHypoxicRowContent(
    private val profile: MutableState<DiveProfile>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // The O₂ < 18 bound in this label is the complement of the normoxic row's O₂ ≥ 18 label.
        val strHypoxicTx = loc("低氧三混 (O₂ < 18)")
        val gfHypoxic = readProfile(profile).gfHypoxic
        GFRow(
            label = strHypoxicTx,
            value = gfHypoxic,
        ) { v -> editProfile(profile) { it.gfHypoxic = v } }
    }
}
