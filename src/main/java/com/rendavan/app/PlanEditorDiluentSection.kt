/*
 * Renders the diluent part of the plan editor as a top-aligned column. When the plan already has a
 * diluent, it shows a label and an editable tank row; otherwise it shows a single action row to
 * pick one. Both the change and add actions call openPicker with PickerTarget.diluent, and tank
 * edits go back through model.edit.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import com.rendavan.divekit.SavedPlan

/** Diluent selection row. */
internal class PlanEditorDiluentSection(
    private val plan: SavedPlan,
    private val model: PlanEditorModel,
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
            // Read once into a local so the null check smart-casts it for the row below.
            val diluent = plan.diluent
            if (diluent != null) {
                SubLabel(loc("稀释气体"), gas = diluent.tank.gas, model = model, isOC = false)
                PlanTankRow(
                    app = settings, planTank = diluent,
                    showMix = false, compact = true, anyKind = false,
                    onChange = { model.edit { this.diluent = it } },
                    onClick = { openPicker(router, plan, model, state, PickerTarget.diluent) }
                )
            } else {
                ActionRow(
                    label = loc("选择稀释气"),
                    onClick = { openPicker(router, plan, model, state, PickerTarget.diluent) }
                )
            }
        }
    }
}
