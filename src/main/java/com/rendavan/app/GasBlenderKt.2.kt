/*
 * Compose screen that edits one blend gas supply, which is either a library cylinder or a
 * non-cylinder source with its own mix, pressure and online state. Every edit replaces a
 * remembered MutableState with a copy of the supply, starting from `initial`. Save passes the
 * current value to `onSave` and then leaves through `onBack`. Back, from the system or the title
 * bar, goes through a discard guard that compares the state against `initial`. A cylinder is
 * chosen through `pickTank`, which leaves out the tank being blended.
 */
package com.rendavan.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.InputRange
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow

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
private fun pickCylinder(router: Router, targetTankID: String?, state: MutableState<BlendSupply>) {
    pickTank(
        router,
        title = "选择气瓶",
        filter = { it.id != targetTankID },
        selectedID = supplyOf(state).tankID,
    ) { tank ->
        updateSupply(state, BlendSupply(tank, supplyOf(state).id, supplyOf(state).enabled))
    }
}
