/*
 * Lists the plan's bailout tanks under a label and connects each row's edit, remove and re-pick
 * actions back to the plan. Every action carries a tank id, so it only affects tanks with that id.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rendavan.divekit.PlanTank
import com.rendavan.divekit.SavedPlan

@Composable
fun BailoutTanksContent(
    state: AppState,
    plan: SavedPlan,
    model: PlanEditorModel,
    settings: AppSettings,
    openPicker: (PickerTarget, String?) -> Unit,
) {
    Column {
        SubLabel(
            text = loc("逃生气体"),
            gas = bottomBailoutGas(state, plan),
            model = model,
            isOC = true,
        )
        val bailoutTanks = plan.bailoutTanks
        val onTankChange = remember(model) {
            { tank: PlanTank ->
                model.edit {
                    // Puts the edited tank in place of the one with the same id and keeps the list
                    // order; an unknown id leaves the list unchanged.
                    this.bailoutTanks = this.bailoutTanks.map { old ->
                        if (old.id == tank.id) tank else old
                    }
                }
            }
        }
        val onTankRemove = remember(model) {
            { id: String ->
                model.edit {
                    // Drops every tank with that id; an unknown id leaves the list as it is.
                    this.bailoutTanks = this.bailoutTanks.filter { it.id != id }
                }
            }
        }
        // Passes the row's tank id so the picker, with the replaceBailout target, knows which tank
        // to swap.
        val onPick = remember(openPicker) {
            { id: String -> openPicker(PickerTarget.replaceBailout, id) }
        }
        SortedTankRows(
            app = settings,
            tanks = bailoutTanks,
            onChange = onTankChange,
            onSwipe = onTankRemove,
            alwaysIcon = true,
            onChangeTank = onPick,
        )
    }
}
