/*
 * Renders the panel where the user confirms the cylinder's current gas before blending. It covers
 * O₂, He and pressure, the room temperature, the cooling mode, the selected cylinder and its
 * thermal model calibration. Gas edits go back to the caller through the onO2, onHe and onPressure
 * callbacks. Temperature and cooling edits are written straight into the blender settings. When
 * the confirmed gas differs from the plan's start, a tinted box follows. Its message depends on
 * whether step 0 drains the cylinder anyway, whether a recomputed plan exists, or whether the
 * target cannot be reached.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.BlendPlan
import com.rendavan.divekit.CoolingMode
import com.rendavan.divekit.ThermalCalibration
import com.rendavan.divekit.format
import kotlin.math.abs

/**
 * Shared caution tint, used for both the change box background and its text.
 */
private val orange = AppColors.caution

/* ----------------- 确认 ----------------- */

@Composable
private fun ConfirmSection(
    state: AppState, cylinder: BlendCylinder, plan: BlendPlan, o2: Double, he: Double, pressure: Double,
    onO2: (Double) -> Unit, onHe: (Double) -> Unit, onPressure: (Double) -> Unit,
    changed: Boolean, startsEmpty: Boolean, confirmedPlan: BlendPlan?,
) {
    val blender = state.blender; val settings = state.settings; val router = state.router
    val pressureUnit = settings.units.pressure
    // Calibration is stored per cylinder and cooling mode. A fresh ThermalCalibration is used when
    // nothing has been learned for this key yet.
    val calibration = blender.settings.thermalCalibration[cylinder.calibrationKey(blender.settings.liveCooling)] ?: ThermalCalibration()

    BlendPanel {
        Text(loc("确认现有气体"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)

        // 可编辑的当前气体（进压归一到 bar 再给）
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ValueBox("O₂ %", o2, 0.0..100.0, onO2)
            ValueBox("He %", he, 0.0..100.0, onHe)
            // Pressure is held in bar and shown in the user's unit, rounded to one decimal: 207.46
            // becomes round(2074.6) = 2075, shown as 207.5. The upper limit is 400 bar in display
            // units, and edits are converted back to bar.
            ValueBox(loc("压力"), Math.round(pressureUnit.display(pressure) * 10) / 10.0,
                0.0..pressureUnit.display(400.0)) { onPressure(pressureUnit.toBar(it)) }
        }
        HorizontalDivider(color = AppColors.separator)

        // 室温（默认上次的值，可改）
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(loc("室温"), fontSize = 15.sp)
                Caption(loc("默认上次的值"))
            }
            Text(settings.temperature(blender.settings.ambientC), fontSize = 15.sp, modifier = Modifier.padding(end = 8.dp))
            // The stored ambient value is Celsius, and the stepper limits it to -10…50.
            StepperButtons(blender.settings.ambientC, -10.0..50.0) { blender.editSettings { s -> s.copy(ambientC = it) } }
        }

        // 冷却方式（纯当前选择，可在此改）
        Text(loc("冷却方式"), fontSize = 15.sp)
        // Switching the mode changes the calibration key, so the calibration row below then shows
        // the data for the new mode.
        Segmented(CoolingMode.entries, blender.settings.liveCooling, { it.title }) { v ->
            blender.editSettings { it.copy(liveCooling = v) }
        }

        // 所选瓶 + 模型标定状态
        Column {
            Text(settings.tankTitle(cylinder.tank), fontSize = 15.sp)
            Caption("${cylinder.sizeText} · ${cylinder.material.title} · ${"%.2f m²".format(cylinder.thermal.area)} · ${"%.1f kg".format(cylinder.thermal.wallMass)}")
        }
        Row(Modifier.fillMaxWidth().clickable {
            // The key is read at tap time so the sheet edits the mode that is currently selected.
            val key = cylinder.calibrationKey(blender.settings.liveCooling)
            router.sheets.push { CalibrationSheet(key, cylinder, blender, router) }
        }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(loc("模型校准"), fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(
                if (calibration.count == 0) loc("未校准") else locf("已学 %d 次 · ±%@", calibration.count, settings.p1(calibration.spread ?: 0.0)),
                fontSize = 15.sp, color = AppColors.secondary,
            )
            DisclosureChevron()
        }

        if (changed) {
            // The inputs are percentages while startGas holds fractions. So 0.32 becomes 32.0, and
            // an input of 32.04 still counts as the same gas (within 0.05 points).
            val editedSameGas = abs(o2 - plan.startGas.o2 * 100) <= 0.05 && abs(he - plan.startGas.he * 100) <= 0.05
            Column(Modifier.fillMaxWidth().background(orange.copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Step 0 empties the cylinder anyway, so later steps stay valid. Only the pressure
                // gap is reported when the gas matches.
                if (startsEmpty) {
                    Text(
                        if (editedSameGas) locf("和方案只差 %@，第 0 步本来就放空，后面步骤不变。", settings.p1(abs(pressure - plan.startPressure)))
                        else loc("和方案不同，第 0 步本来就放空，后面步骤不变。"),
                        fontSize = 15.sp, color = orange,
                    )
                } else if (confirmedPlan != null) {
                    // 有气 & 起点可混出：按输入重算结果。和方案不一致时给一张重算摘要，
                    // 让用户确认接下来要照着做的步骤
                    Text("↻ ${loc("和方案不同 · 已按实际重算")}", fontSize = 15.sp, color = orange)
                    for (card in BlendCard.cards(confirmedPlan)) {
                        // A drain card starts from the plan's start pressure. Otherwise the start
                        // is the first step's pressure before filling, for example 150 − 40 = 110,
                        // or 0 with no steps. A target of 200 then shows a delta of 90.
                        val before = card.drain?.let { confirmedPlan.startPressure } ?: card.steps.firstOrNull()?.let { it.pressureAfter - it.added } ?: 0.0
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            BlendGasTile(card.gas, drain = card.drain != null, size = 24.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(if (card.drain != null) locf("放到 %@", settings.p1(card.to)) else locf("充到 %@", settings.p1(card.to)),
                                 color = orange, fontSize = 12.sp, modifier = Modifier.weight(1f))
                            // For drain cards the target is below the start, so this delta is
                            // negative.
                            Text(settings.p1d(card.to - before), color = orange, fontSize = 12.sp)
                        }
                    }
                } else {
                    // Reached only when the gas is not drained first and no plan could be computed
                    // from it.
                    Text(loc("按现在的瓶内气体无法混出目标，请回到混气页调整。"), fontSize = 15.sp, color = AppColors.danger)
                }
            }
        }
    }
}
