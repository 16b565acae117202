/*
 * Toggles whether the planner's level time includes the descent. The choice is written into a
 * fresh copy of PlannerSettings, which then replaces planner.value.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.PlannerSettings
import com.rendavan.divekit.diveJson
import kotlinx.serialization.encodeToString

class SettingsLevelTimeRow(private val planner: MutableState<PlannerSettings>) {
    @Composable
    operator fun invoke() {
        // The switch reads planner.value directly, so it shows the new state only once the copy
        // has been assigned.
        ToggleRow(
            label = loc("底部时间含下潜时间"),
            value = planner.value.levelTimeIncludesDescent,
            onCheckedChange = {
                // Copy the settings through a JSON round trip
                val next = diveJson.decodeFromString<PlannerSettings>(diveJson.encodeToString(planner.value))
                next.levelTimeIncludesDescent = it
                planner.value = next
            },
        )
    }
}
