/*
 * Builds the bailout part of the plan editor and works out which bailout gas the plan would use at
 * its deepest level. BailoutSection reads the draft plan from PlanEditorModel and the machine
 * library and settings from AppState. Every edit goes through model.update as a copy of the draft,
 * and gas and tank choices are handed to the onPick callback with a PickerTarget and a tank id.
 * bottomBailoutGas builds planner settings for the draft and passes the effective bailout tanks to
 * DecoGas.bailoutChoice.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.DecoGas
import com.rendavan.divekit.Gas
import com.rendavan.divekit.PlanCalculator
import com.rendavan.divekit.SavedPlan

@Composable
private fun BailoutSection(state: AppState, model: PlanEditorModel, onPick: (PickerTarget, String) -> Unit) {
    val settings = state.settings
    val library = state.library
    // The draft is read once per composition. The update lambdas below call copy on their
    // receiver, so the bailoutTanks they read there is the model's current list, not this captured
    // value.
    val draft = model.draft
    // Library machines usable as bailout, other than the plan's own machine
    val machines = library.machines.filter {
        it.id != draft.machine?.id && it.canBeBailout
    }
    // The menu also appears when a machine is already chosen but no candidates remain, so that
    // choice can still be reset to none.
    val hasBailout = machines.isNotEmpty() || draft.bailoutMachine != null
    FormSection(
        loc("逃生"),
        when {
            draft.usesCCBailout -> loc("只对本计划有效，不会改动 Profile。逃生到这台机器时按机器的设定点和这里的稀释气计算。")
            draft.diluentCanBeBailout -> loc("稀释气瓶大于 3 L 时可作 OC 逃生气体；打开后按本计划压力计入逃生气体计算。")
            else -> null
        },
    ) {
        if (hasBailout) {
            row {
                LabeledMenu(
                    loc("逃生机器"),
                    draft.bailoutMachine?.name ?: loc("无"),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    DropdownMenuItem(
                        text = { Text(loc("无")) },
                        onClick = {
                            model.update { copy(bailoutMachineID = null) }
                        },
                    )
                    machines.forEach { machine ->
                        DropdownMenuItem(
                            text = { Text(machine.name) },
                            onClick = {
                                model.update {
                                    // Picking a machine always empties bailoutTanks, so the new
                                    // machine starts with no bailout tanks.
                                    copy(
                                        bailoutMachineID = machine.id,
                                        bailoutTanks = emptyList(),
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
        val ccProfile = draft.bailoutMachine
        // This branch shows the machine's setpoints, the library warning, its diluent and its
        // tanks. The else branch shows the open-circuit tank list, the add button and the diluent
        // switch instead.
        if (draft.usesCCBailout && ccProfile != null) {
            row {
                SetpointLine(settings, ccProfile)
            }
            // The chosen machine must still be marked as bailout-capable in the library
            if (library.machines.firstOrNull { it.id == ccProfile.id }?.canBeBailout != true) {
                row {
                    Text(loc("这台机器在资料库中未标记为可作逃生。"), color = Color.Red, fontSize = 12.sp)
                }
            }
            val diluent = draft.bailoutDiluent
            if (diluent != null) {
                row {
                    PlanTankRow(
                        settings,
                        diluent,
                        false,
                        false,
                        false,
                        { tank -> model.update { copy(bailoutDiluent = tank) } },
                        { onPick(PickerTarget.DILUENT, diluent.id) },
                    )
                }
            }
            row {
                SortedTankRows(
                    settings,
                    draft.bailoutTanks,
                    { tank -> model.update { copy(bailoutTanks = bailoutTanks.map { if (it.id == tank.id) tank else it }) } },
                    { id -> model.update { copy(bailoutTanks = bailoutTanks.filter { it.id != id }) } },
                    draft.canAddBailoutTank,
                    { id -> onPick(PickerTarget.BAILOUT, id) },
                )
            }
        } else {
            row {
                SortedTankRows(
                    settings,
                    draft.bailoutTanks,
                    { tank -> model.update { copy(bailoutTanks = bailoutTanks.map { if (it.id == tank.id) tank else it }) } },
                    { id -> model.update { copy(bailoutTanks = bailoutTanks.filter { it.id != id }) } },
                    draft.canAddBailoutTank,
                    { id -> onPick(PickerTarget.BAILOUT, id) },
                )
            }
            row {
                // The button is disabled whenever canAddBailoutTank is false, and the grey note
                // below tells the user why.
                TextButton(
                    onClick = { onPick(PickerTarget.BAILOUT, "") },
                    enabled = draft.canAddBailoutTank,
                ) {
                    Text(loc("添加逃生气瓶"))
                }
            }
            if (!draft.canAddBailoutTank) {
                row {
                    Text(
                        loc("当前无法再添加逃生气瓶。"),
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                }
            }
            if (draft.diluentCanBeBailout) {
                row {
                    LiquidGlassSwitch(
                        loc("稀释气作逃生"),
                        draft.useDiluentBailout,
                        onToggle = { value ->
                            model.update {
                                // Turning the switch on clears diluentBailoutPressureBar to null.
                                // Turning it off keeps the stored pressure, so a value of 150
                                // stays 150 after switching off.
                                copy(
                                    useDiluentBailout = value,
                                    diluentBailoutPressureBar = when {
                                        value -> null
                                        else -> diluentBailoutPressureBar
                                    },
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

// Bailout gas chosen at the plan's deepest level, using the machine's clamped bailout ppO2 limit
private fun bottomBailoutGas(state: AppState, draft: SavedPlan): Gas? {
    val params = state.library.params(draft)
    val (bottomSettings, _) = PlanCalculator.settings(draft, params, state.settings.planner)
    // If the plan has no levels, the deepest depth falls back to 0.0 and the gas is chosen for the
    // surface. With levels at 40 and 60, the depth is 60.
    val deepest = draft.levels.maxOfOrNull { it.depth } ?: 0.0
    val environment = bottomSettings.environment.copy()
    // modifiedSettings receives its own copy of the environment, while bailoutChoice is given
    // bottomSettings.environment itself.
    val modifiedSettings = bottomSettings.copy(environment = environment).apply {
        // The limit replaces the deco ppO2 limit. The same value then builds each tank's decoGas,
        // so the tanks and the settings use one ceiling.
        maxPPO2Deco = params.clampedValues().bailoutMaxPPO2
    }
    // bailoutChoice returns a nullable pair. Only the gas of its first element is returned, and
    // the result is null when no choice is made.
    return DecoGas.bailoutChoice(
        gases = draft.effectiveBailoutTanks.map { it.decoGas(modifiedSettings.maxPPO2Deco) },
        maxDepth = deepest,
        environment = bottomSettings.environment,
        minPPO2 = bottomSettings.minPPO2,
        settings = modifiedSettings,
    )?.first?.gas
}
