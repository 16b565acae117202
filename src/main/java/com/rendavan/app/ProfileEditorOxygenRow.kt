/*
 * Shows the profile's oxygen tank row. Tapping it opens the tank picker restricted to oxygen-class
 * gases, with the current oxygen tank preselected by id. The pick is stored through editProfile.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.GasClass
import com.rendavan.divekit.Tank

internal class ProfileEditorOxygenRow(private val settings: AppSettings, private val router: Router, private val profileState: MutableState<DiveProfile>) {
    @Composable
    fun Content() {
        MachineTankRow(settings, loc("氧气"), profileState.value.oxygen) { pickOxygen(router, profileState) }
    }
}

private fun pickOxygen(router: Router, state: MutableState<DiveProfile>) {
    // The Tank argument starts at o2 = 100.0, unlike the diluent picker's 21.0.
    pickTank(router, "选择氧气瓶", { it.gasClass == GasClass.oxygen }, state.value.oxygen?.id, Tank(name = "", o2 = 100.0, spec = "", waterVolume = 3.0, workingPressure = 200.0)) { editProfile(state) { p -> p.oxygen = it } }
}
