/*
 * Shows a toggle bound to plan.diluentAsBailout. Flipping it writes the new value into the plan
 * through model.edit, and the remembered handler is rebuilt only when model changes.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rendavan.divekit.SavedPlan

@Composable
fun DiluentAsBailoutToggle(
    plan: SavedPlan,
    model: PlanEditorModel,
) {
    val text = loc("稀释气作逃生气体")
    val diluentAsBailout = plan.diluentAsBailout
    val onChange = remember(model) {
        { checked: Boolean -> model.edit { this.diluentAsBailout = checked } }
    }
    ToggleRow(
        label = text,
        value = diluentAsBailout,
        onCheckedChange = onChange,
    )
}
