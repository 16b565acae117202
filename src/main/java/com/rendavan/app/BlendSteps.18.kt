/*
 * Renders the calibration screen for one thermal-calibration entry, looked up by key in the
 * blender store's settings, and passes that snapshot to small row composables. The second section,
 * with the outlet history and the reset button, appears only once something has been learned.
 * Reset goes back to the store with the same key.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.ThermalCalibration

// Model calibration screen: learned thermal corrections, outlet learning and reset.
@Composable
fun CalibrationView(key: String, title: String, onBack: () -> Unit) {
    val store = LocalApp.current.blender
    val app = LocalApp.current.settings
    // A missing key falls back to a default ThermalCalibration, so the screen still renders before
    // any calibration exists.
    val cal = store.settings.thermalCalibration[key] ?: ThermalCalibration()
    AppScreen(loc("模型校准"), onBack = onBack, trailing = { BarButton(loc("完成"), bold = true, onClick = { onBack() }) }) {
        FormSection(title, footer = loc("每次在冷却时把 App 读数对齐到压力表，模型就学一次（最近 10 次，越新权重越大）。")) {
            row { CalibrationRowOne(cal) }
            row { CalibrationRowTwo(cal) }
            row { CalibrationRowThree(cal) }
            // The spread and outlet rows appear only when those values are non-null.
            cal.spread?.let { row { CalibrationSpreadRow(app, it) } }
            cal.outletC?.let { row { CalibrationOutletCRow(it, cal) } }
        }
        // When nothing has been learned yet, this section is hidden, leaving nothing to reset.
        if (cal.count > 0 || cal.outlet.isNotEmpty()) {
            FormSection {
                if (cal.outlet.isNotEmpty()) row { CalibrationOutletListRow(store, key, cal) }
                row { CalibrationResetRow(store, key) }
            }
        }
    }
}

@Composable
private fun CalibrationRowOne(cal: ThermalCalibration) {
    FormRowText("学习进度") { Text("已校准 ${cal.count} 次") }
}

@Composable
private fun CalibrationRowTwo(cal: ThermalCalibration) {
    // Signed, one-decimal format: k1 = 0.4 and k2 = -1.2 show as "+0.4 / -1.2".
    FormRowText("修正量") { Text("%+.1f / %+.1f".format(cal.k1, cal.k2), color = AppColor.GroupedSecondaryLabel, fontSize = 13.sp) }
}

@Composable
private fun CalibrationRowThree(cal: ThermalCalibration) {
    FormRowText("示例") { Text(cal.describe(), color = AppColor.GroupedSecondaryLabel) }
}

@Composable
private fun CalibrationSpreadRow(app: AppSettings, spread: Double) {
    // The comparison is strict, so a spread of exactly 1.0 ℃ keeps the secondary colour and only
    // values above it turn orange.
    val c = if (spread > 1.0) AppColor.Orange else AppColor.GroupedSecondaryLabel
    FormRowText("双罐温差") { Text(spread.fmt1() + " ℃", color = c) }
}

@Composable
private fun CalibrationOutletCRow(out: Double, cal: ThermalCalibration) {
    // The prediction is shown only for a non-zero k3: out = 12.0 and k3 = 1.5 give " · 预测 10.5 ℃".
    val pred = if (cal.k3 != 0.0) " · 预测 " + (out - cal.k3).fmt1() + " ℃" else ""
    FormRowText("调压器≈出气") { Text(out.fmt1() + " ℃" + pred, color = AppColor.GroupedSecondaryLabel, fontSize = 12.sp) }
}

@Composable
private fun CalibrationOutletListRow(store: BlenderStore, key: String, cal: ThermalCalibration) {
    // This takes at most the last three outlet values, with fewer shown as they are, each to one
    // decimal and joined by two spaces.
    val last = cal.outlet.takeLast(3).joinToString("  ") { "%.1f".format(it) }
    FormRowText("出气学习") {
        Column(horizontalAlignment = Alignment.End) {
            Text("已校准出气 ${cal.outletCount} 次", color = AppColor.BlendGreen)
            Text("k3 %+.1f".format(cal.k3) + " · 近3次 " + last, color = AppColor.GroupedSecondaryLabel, fontSize = 12.sp)
        }
    }
}

@Composable
private fun CalibrationResetRow(store: BlenderStore, key: String) {
    FormRowText("清除校准数据") {
        // The reset call passes only this screen's key to the store.
        BarButton("清除", destructive = true) { store.resetThermalCalibration(key) }
    }
}
