/*
 * Shows a Compose screen for editing the blender settings and the booster and drain options of the
 * blend problem in `app.blender`. Every edit is written to the store at once. The values taken on
 * entry are put back if the user leaves by back without pressing Done while something has changed.
 * Pressure fields accept a comma or a dot as the decimal mark, are rounded to the current
 * precision step in the display unit, and are converted to internal units before storing.
 */
package com.rendavan.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.rendavan.divekit.TemperatureUnit
import kotlin.math.pow
import kotlin.math.round

@Composable fun BlenderSettingsView(onBack: () -> Unit) { val app = LocalApp.current; val store = app.blender; val s = app.settings
    // Values on entry; restored when the changes are discarded.
    val initial = remember { store.settings to store.problem }
    // Compares the whole settings object but only five problem fields, so a change to any other
    // problem field does not mark the screen as changed.
    val dirty = store.settings != initial.first || store.problem.booster != initial.second.booster || store.problem.allowDrain != initial.second.allowDrain || store.problem.boosterMaxOutput != initial.second.boosterMaxOutput || store.problem.boosterMinSuction != initial.second.boosterMinSuction || store.problem.boosterOutletC != initial.second.boosterOutletC
    val committed = remember { mutableStateOf(false) }
    // Loads the saved settings before the saved problem, then navigates back.
    val restore = remember(onBack,store,initial){{ store.load(initial.first); store.setProblem(initial.second); onBack() }}
    // The flag passed here turns false once Done has set `committed`, even if the values still
    // differ from the entry snapshot.
    val guard = DiscardGuard(dirty && !committed.value, restore)
    BackHandler { guard() }
    // `step` is 10 to the power of the precision: with one decimal it is 10, so 2345.67 becomes
    // round(23456.7)/10 = 2345.7; with zero decimals it is 1 and input rounds to whole numbers.
    val bs = store.settings; val p = store.problem; val unit = s.units.pressure; val pf = bs.pressureFraction; val step = 10.0.pow(pf)
    AppScreen(
        title = "Gas Blender " + loc("设置"), onBack = guard,
        trailing = {
            BarButton(loc("完成"), primary = true, onClick = remember(onBack){{ committed.value = true; onBack() }})
        }
    ) {
        FormSection(loc("混气"), loc("无 Booster 时，储气瓶只能充到和被充瓶均压；允许放气时可以先放气再充。")) {
            row { ToggleText("允许放气", "找不到可补气方案时，若被充瓶有残压，可先放气到储气瓶压力再开始补气。", p.allowDrain) { store.setProblem(p.copy(allowDrain=it)) } }
            if (p.booster) {
                // Input that is not digits with at most one dot, such as a minus sign, yields null
                // and leaves the value unchanged.
                row { NumberText("最大出口 (${unit.label})", formatPressure(p.boosterMaxOutput, unit, pf), keyboard = KeyboardType.Decimal) { text -> text.toDoubleOrNullCandidate()?.let{n->store.setProblem(p.copy(boosterMaxOutput = unit.toInternal(round(n * step) / step, pf)))} } }
                row { NumberText("最低进气 (${unit.label})", formatPressure(p.boosterMinSuction, unit, pf), keyboard = KeyboardType.Decimal) { text -> text.toDoubleOrNullCandidate()?.let{n->store.setProblem(p.copy(boosterMinSuction = unit.toInternal(round(n * step) / step, pf)))} } }
                row { NumberText("出口温度 (${s.units.temperature.label})", formatTemperature(p.boosterOutletC, s.units.temperature), keyboard = KeyboardType.Decimal) { text -> text.replace(',', '.').toDoubleOrNull()?.let{n->store.setProblem(p.copy(boosterOutletC = s.units.temperature.toCelsius(n)))} } }
            }
            row { AppRow("厌氧 Booster", if (p.booster) "补气过程中用 Booster 拉低被充瓶压力" else "缺省排除，按均压算（准确值需扩一次余量）") {
                AppSwitch(p.booster) { store.setProblem(p.copy(booster = it)) }
            } }
        }
        FormSection(loc("输入精度"), loc("默认取整数；打开后「现有气体」「目标气体」、储气瓶 / 压缩机的 O₂ / He 或压力，以及 Booster 压力可以输入一位小数。")) {
            row { ToggleText("允许小数点", "适合录入真实瓶压（如 2345.6 bar）。修改后下面所有压力字段会按新步进重新取整。", bs.pressureFraction == 1) {
                store.load(bs.copy(pressureFraction = if (it) 1 else 0))
            } }
            row { ToggleText("气体允许小数点", "「现有气体」「目标气体」及储气瓶 / 压缩机的 O₂ / He 可以输入一位小数。", bs.gasFraction == 1) {
                store.load(bs.copy(gasFraction = if (it) 1 else 0))
            } }
        }
        val temperature = s.units.temperature
        FormSection(loc("混气参数"), loc("气体按 GERG-2008（NIST AGA 8 Part 2 参考实现）计算。")) {
            row { NumberText("环境温度 (${temperature.label})", formatTemperature(bs.ambientTempC, temperature), keyboard = KeyboardType.Decimal) { text ->
                text.replace(',', '.').toDoubleOrNull()?.let { n -> store.load(bs.copy(ambientTempC = temperature.toCelsius(n))) }
            } }
            // The ppO₂ value is stored as typed, with no rounding step applied.
            row { NumberText("MOD ppO₂（bar）", bs.modPpO2.formatPpO2(), keyboard = KeyboardType.Decimal) { v -> v.toDoubleOrNullCandidate()?.let{store.load(bs.copy(modPpO2=it))} } }
        }
        FormSection(footer = loc("恢复默认只重置环境温度和 MOD ppO₂。")) {
            row { BarButton("恢复默认") {
                val defaults = BlenderSettings()
                // Copies the current settings so that both precision flags are kept.
                store.load(store.settings.copy(ambientTempC = defaults.ambientTempC, modPpO2 = defaults.modPpO2))
            } }
        }
    }
}

@Composable private fun ToggleText(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) { AppRow(title,desc){ AppSwitch(checked,onChange) } }

/**
 * "2,5" becomes 2.5 and "-3" becomes null; "" and "." pass the pattern but still give null.
 */
private fun String.toDoubleOrNullCandidate() = replace(',', '.').takeIf { it.matches(Regex("""\d*\.?\d*""")) }?.toDoubleOrNull()

// Temperatures are shown as whole numbers in the selected unit.
private fun formatTemperature(value: Double, unit: TemperatureUnit): String {
    // The US locale fixes the output format so it does not depend on the device locale.
    return String.format(java.util.Locale.US, "%.0f", unit.fromCelsius(value))
}
