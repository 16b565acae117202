/*
 * Draws the blend panel body inside a column: a route row from start to target and a pressure bar.
 * Each value comes from the live session's problem when one is present, otherwise start values
 * come from the plan and target values from the store's problem.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.rendavan.divekit.BlendPlan

/** 配气面板:路线行 + 压力条(实时进度) */
private class BlendPanelContent(
    private val live: LiveBlendSession?,
    private val plan: BlendPlan,
    private val app: AppSettings,
    private val store: BlenderStore,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        `$this$BlendPanel`: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C328@16448L248,330@16713L44:BlendSteps.kt#cbr536")
        if (`$changed` and 0b0001_0001 == 0b0001_0000 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    225798303, `$changed`, -1,
                    "com.rendavan.app.BlendStepsScreen.<anonymous>.<anonymous>.<anonymous> (BlendSteps.kt:327)",
                )
            }
            // segs is always a pair: a live session supplies both parts, while the plan path fills
            // only the first and leaves the second null.
            val segs = live?.let { ls -> BlendBars.segments(ls) } ?: (BlendBars.segments(plan) to null)
            // Each field falls back on its own, so a null session, a null problem or a null field
            // switches just that value to the plan or the store.
            BlendRouteRow(
                app = app,
                startGas = live?.problem?.startGas ?: plan.startGas,
                startPressure = live?.problem?.startPressure ?: plan.startPressure,
                targetGas = live?.problem?.targetGas ?: store.problem.targetGas,
                targetPressure = live?.problem?.targetPressure ?: store.problem.targetPressure,
            )
            BlendPressureBar(app = app, segsA = segs.first, segsB = segs.second)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
