/*
 * Lays out the bailout diluent's gas label above its editable tank row in a top-aligned column.
 * Tank edits go into the editor model, and the gas button opens the shared picker aimed at the
 * bailout diluent slot.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.rendavan.divekit.PlanTank

/** The bailout diluent: its gas label and an editable tank row with a gas picker. */
internal class BailoutDiluentColumn(
    private val tank: PlanTank,
    private val model: PlanEditorModel,
    private val settings: AppSettings,
    private val openPicker: (PickerTarget, String?) -> Unit,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            SubLabel(loc("稀释气体"), tank.tank.gas, model, false)
            PlanTankRow(
                app = settings,
                planTank = tank,
                showMix = true,
                onChange = { n -> model.edit { bailoutDiluent = n } },
                onClick = { openPicker(PickerTarget.bailoutDiluent, null) },
            )
        }
    }
}
