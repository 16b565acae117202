/*
 * Renders the oxygen part of the plan editor. A label is always shown, followed by either an
 * editable tank row for the plan's oxygen cylinder or, when none is set, an action row to choose
 * one. Both paths open the picker with PickerTarget.oxygen, and tank edits are written back
 * through model.edit.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import com.rendavan.divekit.SavedPlan

/** Oxygen-cylinder selection row. */
internal class PlanEditorOxygenSection(
    private val model: PlanEditorModel,
    private val plan: SavedPlan,
    private val settings: AppSettings,
    private val router: Router,
    private val state: AppState,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The label sits outside the null check and passes gas = null, so it shows even
            // before a cylinder is chosen.
            SubLabel(loc("氧气"), gas = null, model = model, isOC = false)
            val oxygen = plan.oxygen
            if (oxygen != null) {
                PlanTankRow(
                    app = settings, planTank = oxygen,
                    showMix = false, compact = true, anyKind = false,
                    onChange = { model.edit { this.oxygen = it } },
                    onClick = { openPicker(router, plan, model, state, PickerTarget.oxygen) }
                )
            } else {
                ActionRow(
                    label = loc("选择氧气瓶"),
                    onClick = { openPicker(router, plan, model, state, PickerTarget.oxygen) }
                )
            }
        }
    }
}
