/*
 * Edits the altitude and keeps the planner's surface pressure in step with it. Each change stores
 * the new altitude, then publishes a fresh PlannerSettings whose environment surface pressure is
 * computed from that altitude.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveEnvironment
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PlannerSettings
import com.rendavan.divekit.diveJson
import kotlinx.serialization.encodeToString

class SettingsAltitudeRow(
    private val store: AppSettings,
    private val altitude: MutableState<Double>,
    private val planner: MutableState<PlannerSettings>,
) {
    @Composable
    operator fun invoke() {
        // The copy is changed and then assigned, so planner.value is replaced rather than mutated
        // in place. Surface pressure is always recomputed from the new altitude.
        DepthRow(
            store,
            label = loc("海拔"),
            depthMsw = altitude.value,
            range = InputRange.altitude,
            onChange = {
                altitude.value = it
                // Copy the settings through a JSON round trip
                val next = diveJson.decodeFromString<PlannerSettings>(diveJson.encodeToString(planner.value))
                next.environment.surfacePressure = DiveEnvironment.surfacePressure(it)
                planner.value = next
            },
        )
    }
}
