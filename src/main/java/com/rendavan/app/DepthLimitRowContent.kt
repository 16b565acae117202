/*
 * Shows a depth row for the END limit, given the app settings and bounded by InputRange.endLimit,
 * and writes each change into a copied PlannerSettings that replaces the one in the shared planner
 * state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PlannerSettings
import com.rendavan.divekit.diveJson

class DepthLimitRowContent(
    private val app: AppSettings,
    private val planner: MutableState<PlannerSettings>,
) : @Composable () -> Unit {
    /**
     * The value passed to the callback is stored as is, with no clamping in this code, and the
     * whole object is then replaced rather than edited in place.
     */
    @Composable
    override fun invoke() = DepthRow(
        app = app,
        label = loc("END 上限"),
        depthMsw = planner.value.maxEND,
        range = InputRange.endLimit,
        onChange = {
            // JSON round trip yields an independent copy before it is changed
            val copy = diveJson.decodeFromString(
                PlannerSettings.serializer(),
                diveJson.encodeToString(PlannerSettings.serializer(), planner.value),
            )
            copy.maxEND = it
            planner.value = copy
        },
    )
}
