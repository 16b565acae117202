/*
 * Draws the blend panel body inside a column: a route row from start to target and a pressure bar.
 * Each value comes from the live session's problem when one is present, otherwise start values
 * come from the plan and target values from the store's problem.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

import com.rendavan.divekit.BlendPlan

/** 配气面板:路线行 + 压力条(实时进度) */
class BlendPanelContent(
    private val live: LiveBlendSession?,
    private val plan: BlendPlan,
    private val app: AppSettings,
    private val store: BlenderStore,
) {
    @Composable
    operator fun invoke() {
        // segs is always a pair: a live session supplies both parts, while the plan path fills
        // only the first and leaves the second null.
        val segs = live?.let { ls -> BlendBars.segments(ls) } ?: (BlendBars.segments(plan) to null)
        // Each field falls back on its own, so a null session, a null problem or a null field
        // switches just that value to the plan or the store.
        BlendRouteRow(
            app = app,
            start = live?.problem?.startGas ?: plan.startGas,
            startValue = live?.problem?.startPressure ?: plan.startPressure,
            target = live?.problem?.targetGas ?: store.problem.targetGas,
            targetValue = live?.problem?.targetPressure ?: store.problem.targetPressure,
        )
        BlendPressureBar(app = app, segments = segs.first, highlightIndex = segs.second)
    }
}
