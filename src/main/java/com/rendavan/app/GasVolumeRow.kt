/*
 * Shows a read-only row with the tank's gas volume at its working pressure, formatted by the app
 * settings, plus an approximate marker when volumeIsApproximate is set.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rendavan.divekit.Tank

/** 总气量（按工作压力；近似值加「（近似）」）。 */
class GasVolumeRow(
    private val app: AppSettings,
    private val tank: MutableState<Tank>,
) {
    @Composable
    fun Content() {
            LabelRow(loc("总气量"),
                app.gasVolume(readTank(tank).gasVolume(readTank(tank).workingPressure)) +
                        (if (readTank(tank).volumeIsApproximate) loc("（近似）") else ""))
    }
}
