/*
 * Builds the main-tank part of the plan editor: a bottom-gas label, then either the current tank's
 * row or an action that picks one from the tank library.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.rendavan.divekit.SavedPlan

internal class TankSectionContent(
    private val plan: SavedPlan,
    private val model: PlanEditorModel,
    private val settings: AppSettings,
    private val router: Router,
    private val state: AppState,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() = Column {
        // Read once so that the null check and the row below see the same tank.
        val mainTank = plan.mainTank
        SubLabel(loc("底部气体"), mainTank?.tank?.gas, model, false)
        // 始终展示——无气瓶时给「从气瓶库选择」起步
        if (mainTank != null) {
            PlanTankRow(
                settings, mainTank,
                onChange = { n -> model.edit { this.mainTank = n } },
                onClick = { openPicker(router, plan, model, state, PickerTarget.main) },
            )
        } else {
            // Both branches open the picker with PickerTarget.main, so adding and replacing a tank
            // go through one path.
            ActionRow(
                label = "＋ " + loc("从气瓶库选择主气瓶"),
                onClick = { openPicker(router, plan, model, state, PickerTarget.main) },
            )
        }
    }
}
