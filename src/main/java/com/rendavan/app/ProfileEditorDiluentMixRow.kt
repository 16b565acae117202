/*
 * Edits the diluent's oxygen and helium percentages. Each change replaces diluent with withMix's
 * result, and it stays null when the profile has no diluent.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.Tank

internal class ProfileEditorDiluentMixRow(private val tank: Tank, private val state: MutableState<DiveProfile>) {
    @Composable
    fun Content() {
        GasPercentRow(tank.o2, tank.he) { newO2, newHe ->
            editProfile(state) { it.diluent = it.diluent?.withMix(newO2, newHe) }
        }
    }
}
