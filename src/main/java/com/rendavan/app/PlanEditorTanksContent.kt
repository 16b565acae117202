/*
 * Lists the plan's other tanks under a sub-label and sends each row's actions back into the editor
 * model, matching tanks by id. Picking a replacement does not edit the plan directly; it opens the
 * picker aimed at that tank's id.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.rendavan.divekit.PlanTank
import com.rendavan.divekit.SavedPlan

@Composable
internal fun PlanEditorTanksContent(
    model: PlanEditorModel,
    settings: AppSettings,
    plan: SavedPlan,
    router: Router,
    state: AppState,
) {
    Column {
        SubLabel(
            loc("\u9636\u6bb5/\u51cf\u538b\u6c14\u4f53"),
            null,
            model,
            false,
        )
        val otherTanks: List<PlanTank> = plan.otherTanks
        SortedTankRows(
            app = settings,
            tanks = otherTanks,
            onChange = { newTank: PlanTank ->
                model.edit {
                    // Keeps the list's order and length; an id with no match leaves the list
                    // unchanged.
                    this.otherTanks = this.otherTanks.map { tank ->
                        if (tank.id == newTank.id) newTank else tank
                    }
                }
            },
            onSwipe = { id: String ->
                model.edit {
                    // Drops every tank with this id, so duplicate ids are all removed.
                    this.otherTanks = this.otherTanks.filterNot { tank -> tank.id == id }
                }
            },
            onChangeTank = { id: String ->
                openPicker(router, plan, model, state, PickerTarget.replaceOther, id)
            },
        )
    }
}
