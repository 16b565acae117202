/*
 * Shows a saved plan's surface interval in hours as an editable number row and sends each new
 * value back through the editor model.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.PlanChain
import com.rendavan.divekit.SavedPlan

internal class SurfaceIntervalRowContent(private val plan: SavedPlan, private val model: PlanEditorModel) : @Composable () -> Unit {
    /**
     * Values are shown to two decimals and kept within PlanChain.intervalRange.
     */
    @Composable
    override operator fun invoke() = NumberRow(
        label = loc("水面间隔"),
        value = plan.surfaceIntervalHours,
        unit = "h",
        decimals = 2,
        range = PlanChain.intervalRange,
        onValueChange = { model.edit { surfaceIntervalHours = it } },
    )
}
