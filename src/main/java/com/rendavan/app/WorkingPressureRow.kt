/*
 * Edits the tank's working pressure through PressureRow, which also receives the app settings,
 * within InputRange.workingPressure, and stores each committed value into the tank via changeTank
 * with true.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rendavan.divekit.InputRange
import com.rendavan.divekit.Tank

/** 工作压力。 */
class WorkingPressureRow(
    private val app: AppSettings,
    private val tank: MutableState<Tank>,
) {
    @Composable
    fun Content() {
            PressureRow(app, loc("工作压力"), readTank(tank).workingPressure, InputRange.workingPressure,
                onChange = { bar -> changeTank(tank, { workingPressure = bar }, true) },
            )
    }
}
