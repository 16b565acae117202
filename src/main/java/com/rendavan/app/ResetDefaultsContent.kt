/*
 * Shows a danger-coloured action row that, when clicked, replaces the planner settings with a
 * newly constructed PlannerSettings and sets the shared altitude back to 0.0.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.PlannerSettings

class ResetDefaultsContent(
    private val planner: MutableState<PlannerSettings>,
    private val altitude: MutableState<Double>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = ActionRow(
        label = loc("恢复默认通用设置"),
        color = AppColors.danger,
        onClick = {
            planner.value = PlannerSettings()
            altitude.value = 0.0
        },
    )
}
