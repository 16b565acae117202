/*
 * Shows a numeric row for the open-circuit gas density limit in g/L with one decimal, bounded by
 * InputRange.densityLimit, and saves each edit to a copy of PlannerSettings set back into the
 * shared planner state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PlannerSettings
import com.rendavan.divekit.diveJson

class MaxDensityOcContent(
    private val planner: MutableState<PlannerSettings>,
) : @Composable () -> Unit {
    /**
     * Uses the same InputRange.densityLimit as the closed-circuit row, so both density limits are
     * offered the same range.
     */
    @Composable
    override fun invoke() = NumberRow(
        label = loc("开放式（OC）气体密度上限"),
        value = planner.value.maxDensityOC,
        unit = "g/L",
        decimals = 1,
        range = InputRange.densityLimit,
        onValueChange = {
            // JSON round trip yields an independent copy before it is changed
            val copy = diveJson.decodeFromString(
                PlannerSettings.serializer(),
                diveJson.encodeToString(PlannerSettings.serializer(), planner.value),
            )
            copy.maxDensityOC = it
            planner.value = copy
        },
    )
}
