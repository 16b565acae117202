/*
 * Edits the planner's gas switch minutes, shown with one decimal and bounded by
 * InputRange.gasSwitchMinutes.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PlannerSettings
import com.rendavan.divekit.diveJson
import kotlinx.serialization.encodeToString

class SettingsGasSwitchRow(private val planner: MutableState<PlannerSettings>) {
    @Composable
    operator fun invoke() {
        // Each change copies the settings and sets only gasSwitchMinutes on the copy. The copy is
        // then assigned, so planner.value is replaced rather than mutated in place.
        NumberRow(
            label = loc("换气停留"),
            value = planner.value.gasSwitchMinutes,
            unit = "min",
            decimals = 1,
            range = InputRange.gasSwitchMinutes,
            onValueChange = {
                // Copy the settings through a JSON round trip
                val next = diveJson.decodeFromString<PlannerSettings>(diveJson.encodeToString(planner.value))
                next.gasSwitchMinutes = it
                planner.value = next
            },
        )
    }
}
