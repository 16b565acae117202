/*
 * Shows the profile's diluent tank row. Tapping it opens the tank picker limited to gases that are
 * not oxygen-class, with the current diluent preselected by id. The chosen tank is written back
 * through editProfile.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.GasClass
import com.rendavan.divekit.Tank

internal class ProfileEditorDiluentRow(private val settings: AppSettings, private val router: Router, private val profileState: MutableState<DiveProfile>) {
    @Composable
    fun Content() {
        MachineTankRow(settings, loc("稀释气"), profileState.value.diluent) { pickDiluent(router, profileState) }
    }
}

private fun pickDiluent(router: Router, state: MutableState<DiveProfile>) {
    // When no diluent is set, the id passed to pickTank is null.
    pickTank(router, "选择稀释气", { it.gasClass != GasClass.oxygen }, state.value.diluent?.id, Tank(name = "", o2 = 21.0, spec = "", waterVolume = 3.0, workingPressure = 200.0)) { editProfile(state) { p -> p.diluent = it } }
}
