/*
 * Localizes supply and cooling-mode names for display and runs the blender module's screen stack,
 * where pushed screens cover GasBlenderView and back pops them before leaving the module.
 */
package com.rendavan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.BlendAlternative
import com.rendavan.divekit.BlendExcess
import com.rendavan.divekit.BlendPlan
import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.BlendSolution
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.CoolingMode
import com.rendavan.divekit.Gas
import com.rendavan.divekit.GasRecipe
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PressureUnit
import com.rendavan.divekit.RecentMixes
import com.rendavan.divekit.Tank
import com.rendavan.divekit.TankColor
import com.rendavan.divekit.TankIconKind
import com.rendavan.divekit.TemperatureUnit
import com.rendavan.divekit.ThermalCalibration
import com.rendavan.divekit.diveJson
import com.rendavan.divekit.format
import com.rendavan.divekit.syncingCylinders
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.roundToLong
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Localizes only the trailing supply kind of a name like "<prefix> <kind>".
fun supplyTitle(name: String): String {
    for (k in BlendSupply.Kind.entries) {
        if (name.endsWith(" ${k.title}")) {
            // Drops the kind title and its space, keeping the prefix as written and localizing
            // only the kind.
            return name.dropLast(k.title.length + 1) + " " + loc(k.title)
        }
    }
    return loc(name)
}

fun supplyKindTitle(name: String): String {
    for (k in BlendSupply.Kind.entries) {
        // Unlike supplyTitle, the prefix is discarded, so only the localized kind is returned.
        if (name == k.title || name.endsWith(" ${k.title}")) return loc(k.title)
    }
    return supplyTitle(name)
}

val CoolingMode.title: String
    get() = loc(when (this) {
        CoolingMode.air -> "空气"
        CoolingMode.water -> "水浴"
        CoolingMode.fan -> "风扇"
    })

fun blenderPush(state: AppState, screen: @Composable () -> Unit) =
    state.router.blenderNav.push(screen)

@Composable
fun GasBlenderRoot() {
    val state = LocalApp.current
    val nav = state.router.blenderNav
    // The two handlers have opposite conditions, so exactly one is enabled at a time.
    BackHandler(enabled = nav.stack.isNotEmpty()) { nav.pop() }
    // With an empty stack, back leaves the blender module.
    BackHandler(enabled = nav.stack.isEmpty()) { state.router.module = null }
    if (nav.stack.lastOrNull() != null) nav.stack.last()() else GasBlenderView()
}

/*
 * Builds the gas-blending screen from the shared app state. It reads the blender's current problem
 * and solution, and runs three effects that keep the problem consistent with the tank library and
 * the rounding settings. It then lays out a header of navigation buttons, a form body and a footer
 * with the result. The effects write back through setTank, editProblem or storeProblem.
 */
@Composable
fun GasBlenderView() {
    val state = LocalApp.current
    val settings = state.settings
    val library = state.library
    val blender = state.blender
    val router = state.router
    val nav = router.blenderNav

    val solution = blender.solution()
    val problem = blender.problem
    val solveKey = blender.solveKey()

    // 求解键变化时重新求解
    LaunchedEffect(solveKey) {
        // Runs once when the view enters composition and again only when solveKey differs from its
        // previous value, so an ordinary recomposition does not trigger another solve.
        blender.resolve()
    }

    // 瓶库或所选气瓶变化时：同步被充瓶容积，再同步各气源气瓶
    LaunchedEffect(library.tanks, blender.tankID) {
        val tankID = blender.tankID
        if (tankID != null) {
            val tank = library.tanks.find { it.id == tankID }
            // If the selected id is no longer in the library, the selection is cleared rather than
            // keeping the old cylinder volume.
            if (tank == null) {
                blender.setTank(null)
            } else if (abs(blender.problem.cylinderVolume - tank.totalWaterVolume) > 1e-9) {
                blender.editProblem { cylinderVolume = tank.totalWaterVolume }
            }
        }
        val synced = blender.problem.syncingCylinders(library.tanks, blender.tankID)
        // The problem is stored only when syncing actually changed it, so the effect never writes
        // back an identical problem.
        if (synced != blender.problem) {
            blender.storeProblem(synced)
        }
    }

    // 小数位设置变化时，对输入取整（实时模式下跳过）
    LaunchedEffect(
        blender.settings.gasDecimals,
        blender.settings.pressureDecimals,
    ) {
        // Rounding is skipped while blender.live is non-null, so inputs stay untouched during live
        // mode.
        if (blender.live == null) {
            val r = blender.settings.roundingInputs(blender.problem)
            if (r != blender.problem) blender.storeProblem(r)
        }
    }

    // This is null when no tank is selected or the id is missing, and that null is passed on to
    // TankFormRow and ResultBar.
    val tank = library.tanks.find { it.id == blender.tankID }

    AppScreen(
        title = loc("混气"),
        leading = { Icon(Icons.Default.Build, contentDescription = null) },
        trailing = {
            IconButton(onClick = { blenderPush(state) { RecipeListView() } }) {
                Icon(Icons.Default.List, contentDescription = null)
            }
            IconButton(onClick = { blenderPush(state) { TopUpView() } }) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
            IconButton(onClick = { blenderPush(state) { BlenderSettingsView(onBack = { nav.pop() }) } }) {
                Icon(Icons.Default.Settings, contentDescription = null)
            }
            SettingsButton(onClick = { router.sheets.push { BlenderSettingsScreen(router) } })
        },
        footer = { ResultBar(state, tank, solution) },
        body = {
            FormSection(loc("被充瓶 → 目标")) {
                row { TankFormRow(router, blender, library, tank, settings) }
                row { BlendGasFormRow(problem, blender) }
                row { TargetGasRowContent(problem, blender) }
                row { RecentMixBox(blender, problem) }
            }

            BlendSuppliesSections(state) { openSupplyEditor(state, it) }

            FormSection { row { FormRowContent(blender, settings) } }

            Spacer(Modifier.height(16.dp))
        },
    )
}

/*
 * Pushes a sheet that edits one blend supply. Saving a cylinder whose pressure differs from its
 * library tank's by more than 0.05 stores a rounded copy of that tank, then puts the edited supply
 * into the blender problem. Back pops the sheet.
 */
// Opens the supply editor sheet and wires its save and back actions to the stores and router.
fun openSupplyEditor(state: AppState, s: BlendSupply) {
    val blender = state.blender
    val library = state.library
    val router = state.router
    router.sheets.push {
        BlendSupplyEditor(
            s, blender.tankID,
            onSave = { edited ->
                // Saving a cylinder's pressure writes it through to the matching library tank.
                val tid = edited.tankID
                if (edited.kind == BlendSupply.Kind.cylinder && tid != null) {
                    // If no library tank has this id, the write-through is skipped. A null
                    // filledPressure falls back to workingPressure for the comparison.
                    library.tanks.firstOrNull { it.id == tid }?.let { tk ->
                        if (abs((tk.filledPressure ?: tk.workingPressure) - edited.pressure) > 0.05) {
                            // Copy the tank through JSON so the library gets a new instance.
                            val copy = diveJson.decodeFromString<Tank>(diveJson.encodeToString(tk))
                            // This rounds to one decimal: 207.46 becomes 2074.6, which rounds to
                            // 2075 and gives 207.5.
                            copy.filledPressure = Math.round(edited.pressure * 10) / 10.0
                            library.upsert(copy)
                        }
                    }
                }
                val sups = blender.problem.supplies
                blender.editProblem { supplies = if (sups.any { p -> p.id == edited.id })
                        // A matching id is replaced in place, keeping list order. A new id is
                        // appended at the end.
                        sups.map { p -> if (p.id == edited.id) edited else p } else sups + edited }
            },
            onBack = { router.sheets.pop() },
        )
    }
}

/*
 * Shows the blend result for the chosen tank in a rounded bottom bar. It picks a title, subtitle,
 * colour and tap flag from whether a tank is chosen, whether a blend solution exists, or whether
 * the blender's calculation timed out. It then draws them as one row that pushes the blend-steps
 * screen through blenderPush when tapped.
 */
/** Four values of the result bar: title, subtitle, colour and whether it can be tapped. */
private data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

// Bottom bar summarising the blend for the chosen tank; tapping it opens the blend steps
// when there is something to do.
@Composable
private fun ResultBar(state: AppState, tank: Tank?, solution: BlendSolution?) {
    val blender = state.blender
    val settings = state.settings
    // Branch order matters: a missing tank wins even when a solution exists, and a ready solution
    // wins over the timeout flag. Anything left over is shown as still calculating, with the four
    // values destructured from a Quad.
    val (title, subtitle, color, enabled) = when {
        tank == null -> Quad(loc("先选择气瓶"), loc("从气瓶库选一只被充瓶"), Color.Gray, false)
        solution != null -> {
            // The summary supplies both the heading and the bar colour for this solution.
            val (firstTitle, resultColor) = BlendResultSummary.title(solution, settings)
            Quad(
                firstTitle,
                BlendResultSummary.line(solution, settings),
                resultColor,
                !BlendResultSummary.nothingToDo(solution),
            )
        }
        // state() may return null, and the comparison with true treats null as not timed out.
        blender.state()?.timedOut == true -> Quad(loc("计算超时"), loc("请调整输入后再试"), AppColors.caution, false)
        else -> Quad(loc("计算中…"), " ", Color.Gray, false)
    }
    // Text and icon use onAccent only on the accent background; grey, caution and every other
    // colour get white.
    val onColor = if (color == AppColors.accent) AppColors.onAccent else Color.White
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.background)
            .navigationBarsPadding()
            .padding(horizontal = AppLayout.inset, vertical = 8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .background(if (color == AppColors.accent) color else color.copy(alpha = 0.85f), RoundedCornerShape(16.dp))
                .clickable(enabled = enabled) { blenderPush(state) { BlendResultView() } }
                .padding(16.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = onColor, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = onColor, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The chevron appears under the same flag that enables clickable, so it marks exactly
            // the tappable states.
            if (enabled) Icon(Icons.Default.ChevronRight, null, tint = onColor)
        }
    }
}

/*
 * Draws one gas of a blend as two rows: a header with the localized title and the gas pill, then
 * the gas digit editors beside a pressure field. Pressure enters and is kept in bar, is converted
 * to the user's pressure unit only for display, and each edit is handed with that unit to
 * onPressureEntered, which then calls onPressure.
 */
/*
 * Gas blend row: a title, the gas pill, the digit fields and a pressure field
 * shown in the user's pressure unit.
 */
@Composable
fun BlendGasRow(
    title: String,
    gas: Gas,
    bar: Double,
    range: ClosedFloatingPointRange<Double>,
    compact: Boolean,
    precision: Int,
    onGas: (Gas) -> Unit,
    onPressure: (Double) -> Unit,
) {
    // The unit comes from the app composition local, so the shown value, bounds and symbol all
    // follow the current setting.
    val unit = LocalApp.current.settings.units.pressure
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(loc(title), modifier = Modifier.weight(1f))
            GasPill(gas)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            BlendGasDigits(gas, compact, onGas)
            // The weighted spacer pushes the pressure field and unit symbol to the row's end.
            Spacer(Modifier.weight(1f))
            // With precision 1 the multiplier is 10, so a displayed 3.14 becomes round(31.4)/10 =
            // 3.1, and a lower bound of 0.04 becomes ceil(0.4)/10 = 0.1.
            val multiplier = 10.0.pow(precision)
            // Bounds converted to the display unit, rounded inward to the field's precision
            val displayRange = (kotlin.math.ceil(unit.display(range.start) * multiplier) / multiplier)..
                (kotlin.math.floor(unit.display(range.endInclusive) * multiplier) / multiplier)
            // The remembered callback is rebuilt only when the unit or onPressure changes. The
            // field is 60dp wide on screens narrower than 360dp and 76dp otherwise.
            LiveNumberField(
                value = kotlin.math.round(unit.display(bar) * multiplier) / multiplier,
                onValueChange = remember(unit, onPressure) { { barChange(onPressure, unit, it) } },
                decimals = precision,
                range = displayRange,
                width = if (LocalConfiguration.current.screenWidthDp < 360) 60.dp else 76.dp,
            )
            Text(
                unit.symbol,
                modifier = Modifier.padding(start = 4.dp),
                color = AppColors.secondary,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/*
 * Compose pieces for gas blending: BlendGasDigits shows a Gas as rounded O₂/He percent digits and
 * rebuilds a trimix from each edit, while RecentMixStrip lays out recent mixes as chips beside a
 * wider chip that pushes the favourites sheet through the app router.
 */
/** Convert a unit-native value to bar and hand it to setBar. */
private fun barChange(
    setBar: (Double) -> Unit, unit: PressureUnit, value: Double,
) { setBar(unit.toBar(value)) }

/** O2/He as two percent digits; each edit is clamped by InputRange.gas and turned into a trimix. */
@Composable
fun BlendGasDigits(gas: Gas, fine: Boolean = false, onChange: (Gas) -> Unit) {
    val step = if (fine) 10.0 else 1.0   // one decimal when fine, whole percent otherwise
    // Rounds to the step grid: fine turns 0.215 into 215/10 = 21.5, whole-percent turns 21.5 into
    // 22.
    val o2 = (gas.o2 * 100 * step).roundToLong() / step
    val he = (gas.he * 100 * step).roundToLong() / step
    val size = if (fine) 56.dp else 48.dp
    // Each setter takes the other gas from the unrounded gas rather than the shown digit, so a He
    // of 35.4 survives an O₂ edit; keying remember on gas keeps that value current.
    val setO2 = remember(gas, onChange) { { v: Double -> val (no2, nhe) = InputRange.gas(o2 = v, he = gas.he * 100); onChange(Gas.trimix(no2, nhe)) } }
    val setHe = remember(gas, onChange) { { v: Double -> val (no2, nhe) = InputRange.gas(o2 = gas.o2 * 100, he = v); onChange(Gas.trimix(no2, nhe)) } }
    // The flag is true only in fine mode.
    DigitPair(o2, he, "O₂ %", "He %", size, step == 10.0, setO2, setHe)
}

/**
 * Two percent fields side by side, [x] (O₂) and [y] (He), each [width] wide, with one decimal
 * when [decimals]; every edit is handed to its callback. `fieldW`, `onO2` and `onHe` are other
 * names for [width], [onXCommit] and [onYCommit].
 */
@Composable
fun DigitPair(
    x: Double,
    y: Double,
    xLabel: String,
    yLabel: String,
    width: Dp = 48.dp,
    decimals: Boolean = false,
    onXCommit: ((Double) -> Unit)? = null,
    onYCommit: ((Double) -> Unit)? = null,
    fieldW: Dp? = null,
    onO2: ((Double) -> Unit)? = null,
    onHe: ((Double) -> Unit)? = null,
) {
    val w = fieldW ?: width
    val places = if (decimals) 1 else 0
    Row(verticalAlignment = Alignment.CenterVertically) {
        LiveNumberField(x, onXCommit ?: onO2 ?: {}, Modifier.testTag(xLabel), places, 0.0..100.0, w, TextAlign.Center)
        Text("/", Modifier.padding(horizontal = 5.dp), color = AppColors.secondary)
        LiveNumberField(y, onYCommit ?: onHe ?: {}, Modifier.testTag(yLabel), places, 0.0..100.0, w, TextAlign.Center)
    }
}

/**
 * Recently used mixes as chips plus a trailing "收藏（列表）" chip that opens the
 * favourites sheet. Tapping a recent mix hands it to onPick.
 */
@Composable
fun RecentMixStrip(mixes: List<Gas>, current: Gas, onPick: (Gas) -> Unit, onFavorite: (GasRecipe) -> Unit) {
    val router = LocalApp.current.router
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (m in mixes) {
            // Helium strictly between 0 and 1 picks shortBadge; mixes with no helium or pure
            // helium use badge.
            GasChip(
                gas = m, selected = RecentMixes.same(m, current),
                badge = if (m.he > 0 && m.he < 1) m.shortBadge else m.badge,
                showPercents = true, modifier = Modifier.weight(1f), onClick = remember(onPick, m) { { onPick(m) } },
            )
        }
        // Weight 1.2 against 1 per mix: with three mixes this chip takes 1.2/4.2 of the row.
        GasChip(
            loc("收藏（列表）"), selected = false, showPercents = true,
            modifier = Modifier.weight(1.2f),
            onClick = remember(router, onFavorite) { { router.sheets.push { FavoriteRecipesContent(onFavorite, router) } } },
        )
    }
}

/** A tappable chip showing [badge] (or [label]), with the gas percentages under it when [showPercents]. */
@Composable
private fun GasChip(
    label: String? = null,
    selected: Boolean,
    showPercents: Boolean,
    modifier: Modifier = Modifier,
    gas: Gas? = null,
    badge: String? = null,
    onClick: () -> Unit,
) {
    Column(
        modifier
            .background(if (selected) AppColors.accent else AppColors.cardRaised, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val color = if (selected) AppColors.onAccent else Color.White
        Text(badge ?: label ?: "", color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (showPercents && gas != null) {
            Text(format("%g/%g", gas.o2 * 100, gas.he * 100), color = color, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/*
 * Renders one gas supply as a Compose list row: a tappable area with icon, title and subtitle,
 * optional up/down reorder arrows, and an enable switch. The row keeps no state of its own. Every
 * change leaves through the callbacks, and the display updates only when the caller passes in a
 * changed supply. The subtitle text comes from supplySubtitle, using the app settings and library
 * store.
 */
// Draws one gas supply as a row with its reorder buttons and enable switch.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SupplyRow(
    app: AppSettings,
    library: LibraryStore,
    s: BlendSupply,
    canMove: Boolean,
    first: Boolean,
    last: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onMove: (Int) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this area whatever width the arrows and switch leave, so a long
        // subtitle is cut short instead of pushing the switch off screen. Tap and long press apply
        // only here; the arrows and switch sit outside this area.
        Row(
            Modifier
                .weight(1f)
                .combinedClickable(onClick = onClick, onLongClick = onLongPress),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SupplyIcon(s)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(supplyTitle(s.name), maxLines = 1)
                // The subtitle ends in an ellipsis when cut. The title above uses the default Clip
                // overflow, so it is clipped without one.
                Text(
                    supplySubtitle(app, library, s),
                    color = AppColors.secondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // When canMove is false, no arrows are drawn and the switch follows the text directly.
        if (canMove) {
            // The up arrow passes -1 to onMove and the down arrow passes 1.
            IconButton(
                onClick = { onMove(-1) },
                enabled = !first,
                modifier = Modifier.size(32.dp),
            ) {
                // An explicit tint overrides the button's disabled dimming, so the colour is
                // chosen here: Tertiary when disabled, Accent otherwise.
                Icon(
                    Icons.Filled.KeyboardArrowUp, contentDescription = null,
                    tint = if (first) AppColors.tertiary else AppColors.accent,
                )
            }
            IconButton(
                onClick = { onMove(1) },
                enabled = !last,
                modifier = Modifier.size(32.dp),
            ) {
                Icon(
                    Icons.Filled.KeyboardArrowDown, contentDescription = null,
                    tint = if (last) AppColors.tertiary else AppColors.accent,
                )
            }
        }
        // checked reads s.enabled directly. A tap only calls onToggle, so the switch stays put
        // until an updated supply arrives.
        Switch(
            checked = s.enabled,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = AppColors.accent,
            ),
        )
    }
}

/*
 * Draws the icon for a blending gas supply and builds the one-line subtitle shown with it. The
 * icon picks artwork by supply kind and tints it with the body colour that TankColor derives from
 * the supply's gas. Cylinders reuse the upright tank art, turned to lie on its side. The subtitle
 * pairs volume with pressure, and for cylinders it puts the matching library tank's details in
 * front.
 */
@Composable
internal fun SupplyIcon(supply: BlendSupply, size: Dp = 34.dp) {
    val bodyColor = TankColor.of(supply.gas).bodyColor
    // Every kind gets the same slot, 1.15 times as wide as it is tall, so size 34 dp gives a 39.1
    // × 34 dp box.
    Box(modifier = Modifier.width(size * 1.15f).height(size), contentAlignment = Alignment.Center) {
        when (supply.kind) {
            BlendSupply.Kind.cylinder -> {
                // Cylinder drawn from the 12 L tank artwork, laid on its side.
                val kind = TankIconKind.standard
                Box(modifier = Modifier.size(width = size * kind.artAspect, height = size), contentAlignment = Alignment.Center) {
                    // The art is laid out upright, size wide and size × artAspect tall.
                    // requiredSize keeps the parent's smaller bounds from squashing it, and
                    // rotate(90f) turns it only when drawn. That way it exactly covers the
                    // sideways footprint that the enclosing box reserves.
                    Box(
                        modifier = Modifier.requiredSize(width = size, height = size * kind.artAspect).rotate(90f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The tinted body is drawn first and the untinted detail layer goes on
                        // top; only the body has a description, so the tank is announced once.
                        Image(
                            painter = painterResource(id = R.drawable.tank_12l_body),
                            contentDescription = loc(supply.kind.title),
                            contentScale = ContentScale.FillBounds,
                            colorFilter = ColorFilter.tint(bodyColor),
                            modifier = Modifier.fillMaxSize(),
                        )
                        Image(
                            painter = painterResource(id = R.drawable.tank_12l_detail),
                            contentDescription = null,
                            contentScale = ContentScale.FillBounds,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
            BlendSupply.Kind.bottle -> Icon(
                painter = painterResource(id = R.drawable.ic_source_storage),
                contentDescription = loc(supply.kind.title),
                tint = bodyColor,
                modifier = Modifier.size(width = size * 1.02f, height = size),
            )
            BlendSupply.Kind.compressor -> Icon(
                painter = painterResource(id = R.drawable.ic_source_compressor),
                contentDescription = loc(supply.kind.title),
                tint = bodyColor, modifier = Modifier.size(width = size * 1.12f, height = size),
            )
        }
    }
}

private fun supplySubtitle(app: AppSettings, library: LibraryStore, s: BlendSupply): String {
    // A compressor shows only its pressure through the localized template, with no volume.
    if (s.isCompressor) return locf("最高 %@", app.pressure(s.pressure))
    val base = "${gNumber(s.volume)} L · ${app.pressure(s.pressure)}"
    if (s.kind != BlendSupply.Kind.cylinder) return base
    // Bottles, and cylinders whose tankID matches no library tank, fall back to the plain volume
    // and pressure text.
    val tank = library.tanks.firstOrNull { it.id == s.tankID } ?: return base
    // The tank's spec and, if it has one, its note; empty parts are dropped.
    val nameless = listOf(locTokens(tank.spec), if (tank.hasNote) loc(tank.name) else "")
        .filter { it.isNotEmpty() }.joinToString(" · ")
    // A spec with no note gives "spec · volume L · pressure". If both parts are empty, only base
    // is returned.
    return if (nameless.isEmpty()) base else "$nameless · $base"
}

/*
 * Two composables for the blender: one edits an outlet-temperature offset held in Celsius, the
 * other starts solving and chooses what to show. The result screen shows the live plan first, then
 * the solved plan, then a problem view, and otherwise a timeout message or a spinner.
 */
@Composable
fun OutletTemperatureRow(
    app: AppSettings,
    valueC: Double,
    onChange: (Double) -> Unit,
) {
    // Values are kept in Celsius deltas; Fahrenheit display only rescales the difference
    val displayScale = if (app.units.temperature == TemperatureUnit.fahrenheit) 1.8 else 1.0
    // Keyed on the scale, so these converters are rebuilt only when the temperature unit changes.
    val toDisplay = remember(displayScale) { { value: Double -> value * displayScale } }
    val fromDisplay = remember(displayScale) { { value: Double -> value / displayScale } }
    val outletRange = ThermalCalibration.outletRange
    QuantityRow(
        label = loc("出气温度 比室温高"),
        value = valueC,
        unit = "+" + app.units.temperature.symbol,
        display = toDisplay,
        input = fromDisplay,
        range = outletRange.lowerBound..outletRange.upperBound,
        onValue = onChange,
    )
}

@Composable
fun BlendResultView(
) {
    val app = LocalApp.current
    val vm = app.blender
    val nav = app.router.blenderNav
    // When solveKey changes, the running resolve is cancelled and a new one starts.
    LaunchedEffect(vm.solveKey()) { vm.resolve() }
    val solution = vm.solution()
    val live = vm.live
    // The live base plan wins over the solved plan. While an edit made on the steps screen (room
    // temperature) is solved again, the last plan stays, so the screen keeps its state.
    val shown = remember { mutableStateOf<BlendPlan?>(null) }
    val plan = (live?.basePlan ?: solution?.plan ?: shown.value.takeIf { vm.state() == null })?.also { shown.value = it }
    if (plan != null) {
        BlendStepsScreen(plan = plan)
    } else if (solution != null) {
        BlendProblemView(solution = solution)
    } else {
        val session = vm.state()
        // A null session falls through to the spinner.
        if (session?.timedOut == true) {
            AppScreen(
                title = loc("方案步骤"),
                onBack = { nav.pop() },
            ) {
                Text(loc("求解超时"))
            }
        } else {
            AppScreen(
                title = loc("方案步骤"),
                onBack = { nav.pop() },
            ) {
                CircularProgressIndicator()
            }
        }
    }
}

/*
 * Builds the screen for a gas blend problem from a BlendSolution and the app's shared blender,
 * settings and blender navigation. The screen shows the current problem row, then a tinted card
 * with the summary title and the reason text. It then lists the alternatives and previews the plan
 * of the one in effect. A button stores that alternative's problem back into the blender. A status
 * row at the end reflects the blender's search state. The only local state is the id of the
 * alternative the user picked.
 */
// Shows the blend problem, the reason, the feasible alternatives,
// the preview of the selected plan and the search status.
@Composable
private fun BlendProblemView(solution: BlendSolution) {
    val app = LocalApp.current
    val blender = app.blender
    val settings = app.settings
    val nav = app.router.blenderNav
    val problem = blender.problem
    // Holds the id of the picked alternative, or null when nothing is picked; remember keeps it
    // across recompositions of this view.
    val selectedAlternativeID = remember { mutableStateOf<String?>(null) }
    // One color drives the card background (at alpha 0.18), the warning icon tint and the title
    // text, so all three always match.
    val (title, color) = BlendResultSummary.title(solution, settings)

    AppScreen(
        title = problem.targetGas.badge,
        onBack = { nav.pop() },
    ) {
        FormSection {
            row {
                FormRow { BlendRouteRow(settings, problem.startGas, problem.startPressure, problem.targetGas, problem.targetPressure) }
            }
        }

        // 问题卡。
        Column(
            modifier = Modifier
                .padding(horizontal = AppLayout.inset)
                .padding(top = AppLayout.sectionSpacing)
                .background(color.copy(alpha = 0.18f), RoundedCornerShape(10.dp))
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Warning, null, modifier = Modifier.size(18.dp), tint = color)
                Spacer(Modifier.width(6.dp))
                Text(title, color = color, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(reason(solution, problem, settings), fontSize = 15.sp)
        }

        // 可行方案。
        if (solution.alternatives.isNotEmpty()) {
            // A pick only counts while it matches a feasible alternative; otherwise the
            // recommended one is used, and with no recommended one the result is null.
            val effectiveSelection = solution.alternatives.firstOrNull {
                it.id == selectedAlternativeID.value && it.feasible
            } ?: solution.alternatives.firstOrNull { it.recommended }

            FormSection(
                title = loc("可行方案"),
            ) {
                for (alternative in solution.alternatives) {
                    row {
                        AlternativeRow(alternative, selectedAlternativeID, effectiveSelection, settings, problem)
                    }
                }
            }

            // 所选方案的步骤预览。
            val previewPlan = effectiveSelection?.plan
            // Both checks are needed because an alternative can carry no plan; in either case the
            // preview and the button are both left out.
            if (effectiveSelection != null && previewPlan != null) {
                FormSection(title = loc("推荐方案预览")) {
                    // The drain row, when the plan has a drainTo target, is placed ahead of the
                    // plan steps.
                    previewPlan.drainTo?.let { drainTo ->
                        row {
                            PreviewRow(settings, previewPlan.startGas, loc("放气"), drainTo)
                        }
                    }
                    for (step in previewPlan.steps) {
                        row {
                            PreviewRow(settings, step.gas, BlendText.verb(step.gas), step.pressureAfter)
                        }
                    }
                }
                AccentButton(
                    title = BlendAlternativeText.button(effectiveSelection),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppLayout.inset, vertical = 12.dp),
                ) {
                    // Hands the chosen alternative's problem to the blender, so the blender's
                    // problem becomes that alternative's problem.
                    blender.storeProblem(effectiveSelection.problem)
                    // Clears the pick so the next composition falls back to the recommended
                    // alternative instead of an old id.
                    selectedAlternativeID.value = null
                }
            }
        }

        // A null state shows nothing; if both flags are set, searching wins because it is checked
        // first.
        val state = blender.state()
        when {
            state?.searching == true -> FormSection {
                row { LabelRow(loc("计算中…")) }
            }
            state?.timedOut == true -> FormSection {
                row { LabelRow(loc("求解超时")) }
            }
        }
    }
}

/*
 * Builds the user-facing text for a gas blending screen: a preview row with a gas pill, a caption
 * and a pressure, and a function that explains a failed BlendSolution and suggests a next step.
 * reason switches on the solution's status and reads only the field that status fills (failure,
 * excess, shortages or reach). It returns an empty string when that field is null or the status is
 * not covered. Pressures and volumes are formatted through AppSettings.
 */
// 一行可行方案：标题和说明；可行的方案点一下即选中，选中的带勾。
@Composable
private fun AlternativeRow(
    alternative: BlendAlternative,
    selectedID: MutableState<String?>,
    effective: BlendAlternative?,
    app: AppSettings,
    problem: BlendProblem,
) {
    FormRow(onClick = if (alternative.feasible) { { selectedID.value = alternative.id } } else null) {
        Column(Modifier.weight(1f)) {
            Text(BlendAlternativeText.title(alternative, app), color = if (alternative.feasible) Color.White else AppColors.secondary)
            BlendAlternativeText.subtitle(alternative, problem, app)?.let { Text(it, color = AppColors.secondary, fontSize = 12.sp) }
        }
        if (alternative.id == effective?.id) Icon(Icons.Default.Check, null, tint = AppColors.accent)
    }
}

// 一行预览：气体标签、说明文字和压力。
@Composable
private fun PreviewRow(app: AppSettings, gas: Gas, text: String, pressure: Double) {
    FormRow {
        GasPill(gas)
        Spacer(Modifier.width(10.dp))
        // The weight lets the caption take the remaining width, which pushes the pressure to the
        // row's end.
        Text(text, modifier = Modifier.weight(1f))
        Text(app.pressure(pressure))
    }
}

// MARK: - Contextual advice
//
// 说明配不出目标气体的原因，并给出可执行的下一步。
private fun reason(solution: BlendSolution, problem: BlendProblem, app: AppSettings): String {
    // 百分比保留一位小数，整数时不带小数。
    fun pct(d: Double): String {
        // Rounds a fraction to tenths of a percent, e.g. 0.2149 → 214.9 → 215 → 21.5, while 0.21 →
        // 210 → 21.0 becomes "21%".
        val pct = Math.round(d * 1000) / 10.0
        return if (pct == Math.rint(pct)) "${pct.toInt()}%" else "%.1f%%".format(pct)
    }

    return when (solution.status) {
        BlendSolution.Status.equalisation -> {
            val msg = BlendResultSummary.failureText(solution.failure ?: return "", app)
            val drainTo = solution.drainTo
            // The drain hint is added only when a drain pressure exists and draining is switched
            // off; otherwise the bare failure text is returned.
            if (drainTo != null && !problem.allowDrain) {
                "$msg\n${locf("先放气到 %@ 就能配：打开「允许放气」即可。", app.pressure(drainTo))}"
            } else msg
        }
        BlendSolution.Status.cannotDrain -> {
            val x = solution.excess ?: return loc("只往里加气配不出目标气体。")
            val name = when (x.component) {
                BlendExcess.Component.helium -> "He"
                BlendExcess.Component.oxygen -> "O₂"
                else -> "N₂"
            }
            locf("瓶里的 %@ 已有 %@，目标只需要 %@。只往里加气，%@ 比例最低只能到 %d%%。",
                name, app.pressure(x.current), app.pressure(x.target), name,
                Math.round(x.minFraction * 100).toInt())
        }
        // Each short gas gets its own line.
        BlendSolution.Status.shortage -> solution.shortages.joinToString("\n") { s ->
            if (s.missing) {
                locf("没有 %@ 气源。", s.gas.badge)
            } else {
                val base = locf(
                    "%@ 不够：还差约 %@（%@）。",
                    s.gas.badge, app.pressure(s.bar), app.gasVolume(s.liters),
                )
                // Names the supplies whose pressure is not above the booster suction pressure, so
                // the user knows which cylinders are stuck.
                if (s.unusable.isNotEmpty()) {
                    base + "\n" + locf(
                        "%@ 不高于 Booster 最低吸入压力 %@，抽不出气。",
                        s.unusable.joinToString("、") { supplyTitle(it) },
                        app.pressure(s.suction),
                    )
                } else base
            }
        }
        BlendSolution.Status.unreachable -> {
            val r = solution.reach ?: return ""
            val t = r.target
            val o2 = r.o2
            // With no O₂ range, the helium target itself is out of reach, so only the He bounds
            // are reported.
            if (o2 == null) {
                locf(
                    "现有气源（含瓶内余气）的 He 在 %@–%@ 之间，配不出 He %@。",
                    pct(r.he.lowerBound), pct(r.he.upperBound), pct(t.he),
                )
            } else if (t.o2 < o2.lowerBound) {
                locf(
                    "He %@ 时，现有气源（含瓶内余气）最低只能配到 O₂ %@，配不出 O₂ %@。要更低的 O₂，需要提高 He 比例或加纯氮 / 低氧稀释气。",
                    pct(t.he), pct(o2.lowerBound), pct(t.o2),
                )
            } else {
                // Any target not below the lower bound falls here and is reported against the
                // upper bound.
                locf(
                    "He %@ 时，现有气源（含瓶内余气）最高只能配到 O₂ %@，配不出 O₂ %@。需要含氧更高的气源（如纯氧）。",
                    pct(t.he), pct(o2.upperBound), pct(t.o2),
                )
            }
        }
        else -> ""
    }
}

/*
 * Shows a Compose screen for editing the blender settings and the booster and drain options of the
 * blend problem in `app.blender`. Every edit is written to the store at once. The values taken on
 * entry are put back if the user leaves by back without pressing Done while something has changed.
 * Pressure fields accept a comma or a dot as the decimal mark, are rounded to the current
 * precision step in the display unit, and are converted to internal units before storing.
 */
@Composable fun BlenderSettingsView(onBack: () -> Unit) { val app = LocalApp.current; val store = app.blender; val s = app.settings
    // Values on entry; restored when the changes are discarded.
    val initial = remember { store.settings to store.problem }
    // Compares the whole settings object but only five problem fields, so a change to any other
    // problem field does not mark the screen as changed.
    val dirty = store.settings != initial.first || store.problem.booster != initial.second.booster || store.problem.allowDrain != initial.second.allowDrain || store.problem.boosterMaxOutput != initial.second.boosterMaxOutput || store.problem.boosterMinSuction != initial.second.boosterMinSuction || store.problem.boosterOutletC != initial.second.boosterOutletC
    val committed = remember { mutableStateOf(false) }
    // Loads the saved settings before the saved problem, then navigates back.
    val restore = remember(onBack,store,initial){{ store.applySettingsAndProblem(initial, onBack) }}
    // The flag passed here turns false once Done has set `committed`, even if the values still
    // differ from the entry snapshot.
    val guard = DiscardGuard(dirty && !committed.value, restore)
    BackHandler { guard() }
    // `step` is 10 to the power of the precision: with one decimal it is 10, so 2345.67 is shown as
    // round(23456.7)/10 = 2345.7; with zero decimals it is 1 and values show as whole numbers.
    val bs = store.settings; val p = store.problem; val unit = s.units.pressure; val pf = bs.pressureFraction; val step = 10.0.pow(pf)
    AppScreen(
        title = "Gas Blender " + loc("设置"), onBack = guard,
        trailing = {
            BarButton(loc("完成"), primary = true, onClick = remember(onBack){{ committed.value = true; onBack() }})
        }
    ) {
        FormSection(loc("混气"), loc("无 Booster 时，储气瓶只能充到和被充瓶均压；允许放气时可以先放气再充。")) {
            row { BlenderDrainContent(p, store)() }
            if (p.booster) {
                row { BlenderBoosterOutputRow(unit, p, step, pf, store)() }
                row { BlenderMinSuctionContent(unit, p, step, pf, store)() }
                row { BlenderOutletTempContent(s, p, store)() }
            }
            row { BlenderBoosterToggle(p, store)() }
        }
        FormSection(loc("输入精度"), loc("默认取整数；打开后「现有气体」「目标气体」、储气瓶 / 压缩机的 O₂ / He 或压力，以及 Booster 压力可以输入一位小数。")) {
            row { BlenderPressureDecimalsContent(bs, store)() }
            row { BlenderGasDecimalsContent(bs, store)() }
        }
        val temperature = s.units.temperature
        FormSection(loc("混气参数"), loc("气体按 GERG-2008（NIST AGA 8 Part 2 参考实现）计算。")) {
            row { BlenderAmbientContent(bs, temperature, store)() }
            // The ppO₂ value is stored as typed, with no rounding step applied.
            row { BlenderModPpo2Content(bs, store)() }
        }
        FormSection(footer = loc("恢复默认只重置环境温度和 MOD ppO₂。")) {
            row { BlenderResetContent(store)() }
        }
    }
}

