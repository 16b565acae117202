/*
 * Draws the supplies part of the blend page: a strategy picker, one row per supply, an "add
 * supply" row, and a delete confirmation dialog. Everything it shows comes from
 * state.blender.problem, and every change goes back through store.editProblem. Tapping a row calls
 * onEdit with that supply, and the add row calls it with null. A long press puts the supply in
 * pendingDelete, which shows the dialog, and confirming removes every supply with the same id.
 */
package com.rendavan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PressureUnit
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow

// 调配页的气源区：策略选择、气源列表和删除确认
@Composable
fun BlendSuppliesSections(state: AppState, onEdit: (BlendSupply?) -> Unit) {
    val store = state.blender
    val library = state.library
    val settings = state.settings
    val problem = store.problem
    // The picker shows effectiveStrategy rather than whatever was last stored. This keeps the
    // highlighted segment among the options even when least-helium is not offered.
    val strategy = problem.effectiveStrategy
    val isCustom = strategy == com.rendavan.divekit.BlendStrategy.custom
    // 可选的调配策略；省氦只在当前问题支持时出现
    val options = buildList {
        if (problem.offersLeastHelium) add(com.rendavan.divekit.BlendStrategy.leastHelium)
        add(com.rendavan.divekit.BlendStrategy.simplest)
        add(com.rendavan.divekit.BlendStrategy.custom)
    }
    Column(
        modifier = Modifier.padding(horizontal = AppLayout.inset)
            .padding(top = AppLayout.sectionSpacing),
    ) {
        Text(
            loc("可用气源").uppercase(),
            color = AppColors.secondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
        )
        // Choosing a segment writes the strategy into the problem. The next recomposition then
        // recomputes isCustom, the row order and the footer text.
        com.rendavan.app.Segmented(
            options = options,
            selection = strategy,
            name = { when (it) {
                com.rendavan.divekit.BlendStrategy.leastHelium -> loc("省氦")
                com.rendavan.divekit.BlendStrategy.simplest -> loc("最简单")
                com.rendavan.divekit.BlendStrategy.custom -> loc("自定义")
            } },
            onSelect = { v -> store.editProblem { this.strategy = v } },
        )
    }

    // The rows iterate this derived list, not problem.supplies. The two orders match only in
    // custom mode.
    val allSupplies = problem.supplies
    // 非自定义：按 Gas.blendOrder 排序；同一种气按压力从低到高，先用低压瓶。
    // 自定义：保持用户设定的优先顺序。
    val supplies = if (isCustom) allSupplies else allSupplies.sortedWith(Comparator<com.rendavan.divekit.BlendSupply> { a, b ->
        if (a.gas != b.gas) { if (com.rendavan.divekit.Gas.blendOrder(a.gas, b.gas)) -1 else 1 }
        else a.pressure.compareTo(b.pressure)
    })
    // 等待二次确认删除的气源
    var pendingDelete by remember { mutableStateOf<com.rendavan.divekit.BlendSupply?>(null) }
    // The footer joins the hint for the current mode with the booster and drain switches. Both
    // switches are read from the problem here and can only be changed in settings.
    FormSection(
        footer = loc(
            if (isCustom) "点气源可编辑，长按删除。按列表顺序优先使用，用 ↑ ↓ 调整顺序。"
            else "点气源可编辑，长按删除。同一种气有多瓶时先用低压瓶。"
        ) + "\n" + locf("Booster：%@ · 允许放气：%@（在设置里修改）",
                    if (problem.booster) loc("开") else loc("关"),
                    if (problem.allowDrain) loc("开") else loc("关")),
    ) {
        // i is a position in the displayed list. Moving is offered only in custom mode, where that
        // list keeps the problem's own order, so i also indexes this.supplies.
        supplies.forEachIndexed { i, sp ->
            row {
                val spGaisu = com.rendavan.divekit.BlenderViewModel.gaisu(sp.startO2, sp.startHe, sp.startN2)
                // A supply with pressure 0 shows only a dash. Its value column shrinks from 0.46
                // to 0.30 of the row.
                val spHas = sp.pressure > 0
                FormRow(
                    // 氧% 放左侧紧跟气源名；氦%·压力只在有余量 (pressure>0) 时显示
                    leading = { Text(spGaisu, color = AppColors.secondary, fontSize = 13.sp) },
                    title = supplyTitle(sp.name),
                    // 自定义顺序下可上下移动，移出列表范围时忽略
                    onMove = if (isCustom) { dir ->
                        val j = i + dir
                        // For example, i=2 with dir=-1 gives j=1, so the supply at 2 moves above
                        // its neighbour at 1. Moving the first row up gives j=-1, which is outside
                        // indices and changes nothing.
                        if (j in supplies.indices) store.editProblem {
                            val l = this.supplies.toMutableList()
                            val x = l.removeAt(i); l.add(j, x); this.supplies = l
                        }
                        // The lambda ends on an explicit Unit so that it returns Unit whether or
                        // not the move happened.
                        Unit
                    } else null,
                    valueWeight = if (spHas) 0.46f else 0.30f,
                    value = { Text(
                        if (spHas) locf(
                            if (settings.isImperial) "%@ · %@ PSI" else "%@氦 · %@ bar",
                            com.rendavan.divekit.BlenderViewModel.heStr(sp.startO2, sp.startHe, sp.startN2),
                            com.rendavan.divekit.BlenderViewModel.pressStr(sp.pressure, settings.isImperial))
                        else loc("—"),
                        fontSize = 14.sp, color = AppColors.secondary) },
                    action = null,
                    onClick = { onEdit(sp) },
                    onLongPress = { pendingDelete = sp },
                    last = i == supplies.size - 1,
                )
            }
        }
        // This row always sits after the supplies. Passing null to onEdit asks the caller to
        // create a new supply instead of editing one.
        row {
            FormRow(
                title = loc("添加气源"),
                action = { SfIcon("plus", tint = AppColors.accent, size = 18) },
                onClick = { onEdit(null) },
            )
        }
    }
    // 长按删除前的二次确认
    pendingDelete?.let { del ->
        ConfirmDialog(
            title = loc("删除气源？"),
            message = supplyTitle(del.name),
            confirm = loc("删除"),
            onConfirm = {
                store.editProblem { this.supplies = this.supplies.filter { s -> s.id != del.id } }
            },
            onDismiss = { pendingDelete = null },
        )
    }
}

/*
 * Compose screen that edits one blend gas supply, which is either a library cylinder or a
 * non-cylinder source with its own mix, pressure and online state. Every edit replaces a
 * remembered MutableState with a copy of the supply, starting from `initial`. Save passes the
 * current value to `onSave` and then leaves through `onBack`. Back, from the system or the title
 * bar, goes through a discard guard that compares the state against `initial`. A cylinder is
 * chosen through `pickTank`, which leaves out the tank being blended.
 */
// Current value of the supply being edited.
private fun supplyOf(state: MutableState<BlendSupply>): BlendSupply = state.value

// Replaces the supply being edited.
private fun updateSupply(state: MutableState<BlendSupply>, supply: BlendSupply) {
    state.value = supply
}

@Composable
fun BlendSupplyEditor(initial: BlendSupply, targetTankID: String?, onSave: (BlendSupply) -> Unit, onBack: () -> Unit) {
    val app = LocalApp.current
    val settings = app.settings
    val library = app.library
    val blender = app.blender
    val router = app.router
    val state = remember { mutableStateOf(initial) }
    // A cylinder is savable once it has a tank ID. Any other kind needs O2 plus He at most 100 and
    // a positive pressure, so 21 % O2 with 80 % He (101) is refused.
    val canSave = when (supplyOf(state).kind) {
        BlendSupply.Kind.cylinder -> supplyOf(state).tankID != null
        else -> supplyOf(state).o2 + supplyOf(state).he <= 100 && supplyOf(state).pressure > 0
    }
    // Dirty means the current supply differs from `initial` by equality, so edits that restore
    // every field count as clean.
    val guardedBack = DiscardGuard(isDirty = supplyOf(state) != initial, onDiscard = onBack)
    BackHandler { guardedBack() }

    val p = settings.units.pressure
    AppScreen(
        title = supplyTitle(supplyOf(state).name),
        onBack = guardedBack,
        trailingTitle = {
            BarButton(label = loc("保存"), enabled = canSave, primary = true) {
                // `onSave` gets the value before `onBack` leaves the screen.
                onSave(supplyOf(state))
                onBack()
            }
        },
    ) {
        FormSection {
            row {
                // Choosing the cylinder kind opens the tank picker instead of setting the kind, so
                // the kind only becomes cylinder once a tank is picked.
                ValuePicker(label = "类型", value = { supplyOf(state).kind }, onSet = { kind ->
                    if (kind == BlendSupply.Kind.cylinder) pickCylinder(router, targetTankID, state)
                    else updateSupply(state, supplyOf(state).copy(kind = kind))
                })
            }
            if (supplyOf(state).kind == BlendSupply.Kind.cylinder) {
                // This is null until a tank is picked or when the stored ID matches no library
                // tank. In that case the row shows the 选择 label and the pressure and mix rows are
                // hidden.
                val tank = library.tanks.firstOrNull { it.id == supplyOf(state).tankID }
                row {
                    TappableRow(
                        title = "气瓶",
                        trailing = { Text(tank?.displayName ?: "选择", style = LocalCivTheme.current.bodyLarge) },
                        onClick = { pickCylinder(router, targetTankID, state) },
                    )
                }
                if (tank != null) {
                    // Typed text is parsed in the user's pressure units by `pressureFromText`.
                    row { LabeledTextField(label = "瓶内压", binding = { supplyOf(state).pressure.toString() }, keyboard = KeyboardKind.number, unit = settings.units.pressure.label) { v -> updateSupply(state, supplyOf(state).copy(pressure = pressureFromText(v, settings.units))) } }
                    row { ValuePicker(label = "瓶内气体", value = { supplyOf(state).mix }, onSet = { v -> updateSupply(state, supplyOf(state).copy(mix = v)) }) }
                }
                row { Footnote("充气过程按安全最高速率考虑，一只瓶可多次存入多种气体；瓶内压由主屏「当前瓶氧含量」控件编辑。") }
            } else {
                row { MixPicker(title = "气体", mix = supplyOf(state).mix, onChange = { mix -> updateSupply(state, supplyOf(state).copy(mix = mix)) }) }
                row { LabeledTextField(label = "名称", binding = { supplyOf(state).name }) { v -> updateSupply(state, supplyOf(state).copy(name = v)) } }
                // 压力滑块范围按混气压强小数位取整。
                val decimalPlaces = blender.settings.pressureFraction
                // With `pressureFraction` 1, `step` is 10 and values keep one decimal.
                val step = 10.0.pow(decimalPlaces)
                // The ends are rounded inward so the range stays inside the fill pressure limits.
                // For example, a display start of 3.14 becomes ceil(31.4)/10 = 3.2, and an end of
                // 206.87 becomes floor(2068.7)/10 = 206.8.
                val pressureRange = (
                    ceil(p.display(InputRange.fillPressure.start) * step) / step)..(
                    floor(p.display(InputRange.fillPressure.endInclusive) * step) / step)
                if (supplyOf(state).isCompressor) {
                    // The slider moves in 5/`step` increments, which is 0.5 when `step` is 10.
                    row { SliderReadout(label = "压缩机出气压", value = supplyOf(state).pressureBar, range = pressureRange, step = 5.0 / step, format = { formatPressure(p.display(it), p) }) { v -> updateSupply(state, supplyOf(state).copy(pressureBar = v)) } }
                    row { ValuePicker(label = "状态", value = { supplyOf(state).isOnline }, onSet = { v -> updateSupply(state, supplyOf(state).copy(isOnline = v)) }) { on -> if (on) "联通" else "离线" } }
                } else {
                    // Increments here are 10/`step`, which is 1.0 when `step` is 10.
                    row { SliderReadout(label = "坦克压力", value = supplyOf(state).pressureBar, range = pressureRange, step = 10.0 / step, format = { formatPressure(p.display(it), p) }) { v -> updateSupply(state, supplyOf(state).copy(pressureBar = v)) } }
                    row { ValuePicker(label = "状态", value = { supplyOf(state).isOnline }, onSet = { v -> updateSupply(state, supplyOf(state).copy(isOnline = v)) }) { online -> if (online) "联通" else "断开" } }
                }
            }
            row { ValuePicker(label = "可用", value = { supplyOf(state).enabled }, onSet = { v -> updateSupply(state, supplyOf(state).copy(enabled = v)) }) }
        }
    }
}

// Lets the user pick a library tank other than the blend target and turns the supply into that cylinder.
fun pickCylinder(router: Router, targetTankID: String?, state: MutableState<BlendSupply>) {
    pickTank(
        router,
        title = "选择气瓶",
        filter = { it.id != targetTankID },
        selectedID = supplyOf(state).tankID,
    ) { tank ->
        updateSupply(state, BlendSupply(tank, supplyOf(state).id, supplyOf(state).enabled))
    }
}

/*
 * Adds two actions to BlenderStore and a standalone range helper. Applying a pair runs in order:
 * settings first, then a problem edit, then onBack. Rounding reads the settings and problem and
 * writes back through storeProblem. For example, with step 10, displayed ends of 12.34 and 56.78
 * become 12.4 and 56.7.
 */
/**
 * Applies a settings/problem pair: stores the settings, copies the booster-related
 * fields of the problem into the current one, then leaves via [onBack].
 */
fun BlenderStore.applySettingsAndProblem(
    pair: Pair<BlenderSettings, BlendProblem>,
    onBack: () -> Unit,
) {
    updateSettings(pair.first)
    // Only these five fields come from the pair, and every other field of the current problem
    // keeps its value.
    editProblem {
        booster = pair.second.booster
        allowDrain = pair.second.allowDrain
        boosterMaxOutput = pair.second.boosterMaxOutput
        boosterMinSuction = pair.second.boosterMinSuction
        boosterOutletC = pair.second.boosterOutletC
    }
    // Runs last, so both updates are already made when the caller leaves.
    onBack()
}

/**
 * Rounds the problem's inputs with the current settings and stores the result only
 * when it differs. Skipped while a live tank is linked.
 */
fun BlenderStore.roundBlenderInputs() {
    if (live != null) return
    val rounded = settings.roundingInputs(problem)
    if (rounded != problem) storeProblem(rounded)
}

/**
 * The part of [range] shown in display units, with both ends pulled inward to the
 * nearest multiple of 1 / [step].
 */
fun shownPressureRange(
    unit: PressureUnit,
    step: Double,
    range: ClosedFloatingPointRange<Double>,
): ClosedFloatingPointRange<Double> =
    Math.ceil(unit.display(range.start) * step) / step..
        Math.floor(unit.display(range.endInclusive) * step) / step
