/*
 * Shows a picker row over every DecoModel entry, labelled by each entry's title, and on selection
 * puts a copy of the planner settings carrying the chosen model into the shared planner state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DecoModel
import com.rendavan.divekit.PlannerSettings
import com.rendavan.divekit.diveJson

class DecoModelPickerContent(
    private val planner: MutableState<PlannerSettings>,
) : @Composable () -> Unit {
    /**
     * Reads planner.value during composition, so the new PlannerSettings written on selection
     * makes this row show the new choice when it recomposes.
     */
    @Composable
    override fun invoke() = PickerRow(
        label = loc("减压模型"),
        options = DecoModel.entries,
        selected = planner.value.decoModel,
        fmt = { m -> m.title },
        onSelect = { m ->
            // JSON round trip yields an independent copy before it is changed
            val copy = diveJson.decodeFromString(
                PlannerSettings.serializer(),
                diveJson.encodeToString(PlannerSettings.serializer(), planner.value),
            )
            copy.decoModel = m
            planner.value = copy
        },
    )
}
