/*
 * Read-only row that shows the planner's current surface pressure in bar with three decimals. It
 * has no action, so it only reflects changes made elsewhere, such as by the altitude row.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.PlannerSettings
import com.rendavan.divekit.format

class SettingsSurfacePressureRow(private val planner: MutableState<PlannerSettings>) {
    @Composable
    operator fun invoke() {
        LabelRow(
            loc("水面气压"),
            value = format("%.3f bar", planner.value.environment.surfacePressure),
        )
    }
}
