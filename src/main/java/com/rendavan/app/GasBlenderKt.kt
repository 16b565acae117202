/*
 * Draws the supplies part of the blend page: a strategy picker, one row per supply, an "add
 * supply" row, and a delete confirmation dialog. Everything it shows comes from
 * state.blender.problem, and every change goes back through store.editProblem. Tapping a row calls
 * onEdit with that supply, and the add row calls it with a new supply. A long press puts the supply in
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
fun BlendSuppliesSections(state: AppState, onEdit: (BlendSupply) -> Unit) {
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
            selected = strategy,
            label = { when (it) {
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
    val deleting = remember { mutableStateOf<com.rendavan.divekit.BlendSupply?>(null) }
    var pendingDelete by deleting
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
                // Tap edits, long press asks to delete; the switch enables the supply and, in
                // custom mode, ↑ ↓ move it in the problem's own order.
                SupplyRowContent(settings, library, sp, isCustom, i, supplies, onEdit, store, deleting)
            }
        }
        // This row always sits after the supplies. It hands onEdit a new supply to create
        // instead of editing one.
        row { AddSupplyButtonContent(onEdit) }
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
 * non-cylinder source with its own mix, pressure and volume or outlet temperature. Every edit replaces a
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
    val guardedBack = DiscardGuard(dirty = supplyOf(state) != initial, onLeave = onBack)
    BackHandler { guardedBack() }

    val p = settings.units.pressure
    AppScreen(
        title = supplyTitle(supplyOf(state).name),
        onBack = guardedBack,
        trailing = {
            BarButton(label = loc("保存"), enabled = canSave, primary = true) {
                // `onSave` gets the value before `onBack` leaves the screen.
                onSave(supplyOf(state))
                onBack()
            }
        },
    ) {
        FormSection {
            row {
                // Choosing the cylinder kind opens the tank picker when no tank is linked yet.
                KindSegmentedRowContent(router, targetTankID, state)
            }
            if (supplyOf(state).kind == BlendSupply.Kind.cylinder) {
                // This is null until a tank is picked or when the stored ID matches no library
                // tank. In that case the row shows no tank and the pressure and mix rows are
                // hidden.
                val tank = library.tanks.firstOrNull { it.id == supplyOf(state).tankID }
                row { TankFormRow(targetTankID, router, state, tank) }
                if (tank != null) {
                    // Pressure is entered in the user's pressure unit and kept in bar.
                    row { PressureRowContent(settings, state) }
                    row { LabelRow(loc("瓶内气体"), supplyOf(state).gas.badge) }
                }
                row { FormRow { Caption(loc("充气过程按安全最高速率考虑，一只瓶可多次存入多种气体；瓶内压由主屏「当前瓶氧含量」控件编辑。")) } }
            } else {
                row { GasDigitsFormRow(blender, state) }
                row { BlendSupplyPresetButtons(state)() }
                // 压力范围按混气压强小数位取整。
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
                    // A compressor delivers up to its maximum output at its outlet temperature.
                    row { BlendSupplyMaxPressureRow(p, step, decimalPlaces, pressureRange, state)() }
                    row { BlendSupplyOutletTempRow(settings, state)() }
                } else {
                    row { BlendSupplyPressureRow(p, step, decimalPlaces, pressureRange, state)() }
                    row { VolumeRowContent(state) }
                }
            }
            row { EnabledRowContent(state) }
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
