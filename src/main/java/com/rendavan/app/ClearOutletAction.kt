/*
 * Offers an action that wipes the outlet readings of one calibration while keeping its other
 * fields.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.ThermalCalibration

class ClearOutletAction(
    private val store: BlenderStore,
    private val key: String,
    private val cal: ThermalCalibration,
) {
    @Composable
    operator fun invoke() {
        ActionRow(
            loc("清除出气温度"),
            onClick = {
                store.editSettings({ f ->
                    f.copy(thermalCalibration = f.thermalCalibration + (key to cal.copy(outlet = emptyList())))
                })
            }
        )
    }
}
