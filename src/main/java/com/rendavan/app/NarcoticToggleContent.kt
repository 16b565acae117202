/*
 * Shows a toggle bound to PlannerSettings.o2Narcotic and, when flipped, puts a copy of the
 * settings carrying the new flag into the shared planner state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.PlannerSettings
import com.rendavan.divekit.diveJson

class NarcoticToggleContent(
    private val planner: MutableState<PlannerSettings>,
) : @Composable () -> Unit {
    /**
     * The copy is assigned to planner.value rather than changing the flag on the current object,
     * since MutableState only notices writes to value.
     */
    @Composable
    override fun invoke() = ToggleRow(
        label = loc("O₂ 计入麻醉性"),
        value = planner.value.o2Narcotic,
        onCheckedChange = {
            // JSON round trip yields an independent copy before it is changed
            val copy = diveJson.decodeFromString(
                PlannerSettings.serializer(),
                diveJson.encodeToString(PlannerSettings.serializer(), planner.value),
            )
            copy.o2Narcotic = it
            planner.value = copy
        },
    )
}
