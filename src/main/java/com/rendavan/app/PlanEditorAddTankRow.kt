/*
 * Shows an add-tank row that is enabled only while the plan can take another stage tank; tapping
 * it opens the picker for other tanks.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.SavedPlan

@Composable
internal fun PlanEditorAddTankRow(
    plan: SavedPlan,
    router: Router,
    model: PlanEditorModel,
    state: AppState,
) {
    ActionRow(
        label = "\uff0b " + loc("\u6dfb\u52a0\u6c14\u74f6"),
        enabled = plan.canAddStageTank,
        onClick = { openPicker(router, plan, model, state, PickerTarget.other) },
    )
}
