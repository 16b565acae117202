/*
 * Shows a numeric row for the closed-circuit gas density limit in g/L with one decimal, bounded by
 * InputRange.densityLimit, and saves each edit to a copy of PlannerSettings set back into the
 * shared planner state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PlannerSettings
import com.rendavan.divekit.diveJson

class MaxDensityCcContent(
    private val planner: MutableState<PlannerSettings>,
) : @Composable () -> Unit {
    /**
     * The copy starts from the current planner.value, so a change here is made on top of whatever
     * the other rows last stored.
     */
    @Composable
    override fun invoke() = NumberRow(
        label = loc("密闭式（CC）气体密度上限"),
        value = planner.value.maxDensityCC,
        unit = "g/L",
        decimals = 1,
        range = InputRange.densityLimit,
        onValueChange = {
            // JSON round trip yields an independent copy before it is changed
            val copy = diveJson.decodeFromString(
                PlannerSettings.serializer(),
                diveJson.encodeToString(PlannerSettings.serializer(), planner.value),
            )
            copy.maxDensityCC = it
            planner.value = copy
        },
    )
}
