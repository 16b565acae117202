/*
 * Shows the bailout oxygen part of the plan editor: a label, then either an editable row for the
 * chosen oxygen tank or an action row that opens the tank picker.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rendavan.divekit.PlanTank
import com.rendavan.divekit.SavedPlan

@Composable
fun BailoutOxygenContent(
    model: PlanEditorModel,
    plan: SavedPlan,
    settings: AppSettings,
    openPicker: (PickerTarget, String?) -> Unit,
) {
    Column {
        SubLabel(
            text = loc("氧气"),
            gas = null,
            model = model,
            isOC = false,
        )
        val bailoutOxygen = plan.bailoutOxygen
        // A null bailoutOxygen means no tank has been chosen yet, so only the picker row is shown.
        if (bailoutOxygen != null) {
            // Remembered per model so recompositions reuse the same lambda; each change replaces
            // the whole bailoutOxygen tank in the plan.
            val onChange = remember(model) {
                { tank: PlanTank -> model.edit { this.bailoutOxygen = tank } }
            }
            // Uses the same picker target and null id as the empty branch, because the plan holds
            // a single oxygen tank.
            val onPick = remember(openPicker) {
                { openPicker(PickerTarget.bailoutOxygen, null) }
            }
            PlanTankRow(
                app = settings,
                planTank = bailoutOxygen,
                showMix = false,
                compact = true,
                onChange = onChange,
                onClick = onPick,
            )
        } else {
            val text = loc("选择氧气瓶")
            val onPick = remember(openPicker) {
                { openPicker(PickerTarget.bailoutOxygen, null) }
            }
            ActionRow(
                label = text,
                onClick = onPick,
            )
        }
    }
}
