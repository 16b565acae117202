/*
 * Chooses the body of a plan list row. A chain with more than one dive shows ChainRowContent over
 * dives; one dive or none shows PlanRowContent for plan.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.rendavan.divekit.SavedPlan

/** 计划列表行内容：多潜链（行程）显示链内容，单潜显示计划内容。 */
internal class PlanRowSlot(
    private val dives: List<SavedPlan>,
    private val app: AppSettings,
    private val state: AppState,
    private val plan: SavedPlan,
) {
    @Composable
    fun RowScope.Content() {
        if (dives.size > 1) ChainRowContent(app, dives) else PlanRowContent(state, plan)
    }
}
