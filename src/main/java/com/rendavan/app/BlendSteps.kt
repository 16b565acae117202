/*
 * Shared building blocks for the gas-blending screens: two text formatters, a fixed colour pair, a
 * tinted card container, a full-width action button and a proportional colour bar. Each composable
 * is stateless and draws only from its arguments and the shared palette, so callers own all values
 * and recompose with new ones.
 */
package com.rendavan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.BlendPlan
import com.rendavan.divekit.BlendPlanStep
import com.rendavan.divekit.CoolingMode
import com.rendavan.divekit.Gas
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.Tank
import com.rendavan.divekit.TankColor
import com.rendavan.divekit.ThermalCalibration
import com.rendavan.divekit.ThermalState
import com.rendavan.divekit.diveJson
import com.rendavan.divekit.format
import com.rendavan.divekit.tanksAfterBlend
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Shows no decimals, so 21.6 renders as "22 °C".
 */
fun temp(c: Double): String = format("%.0f °C", c)

// Formats a duration in minutes as "mm:ss".
fun mmss(minutes: Double): String {
    // Negative durations are clamped to zero, and toInt drops fractional seconds: 2.51 minutes is
    // 150.6 s, which becomes 150 s and so "02:30".
    val t = (max(0.0, minutes) * 60).toInt()
    return format("%02d:%02d", t / 60, t % 60)
}

// Gas blending colours, taken from the palette once.
private val orange = AppColors.caution
private val wallBlue = Color(0xFF64D2FF)
@Composable fun BlendPanel(
    color: Color? = null, border: Color? = null, pad: Dp = 14.dp, content: @Composable ColumnScope.() -> Unit,
) {
    // A given colour is used only as a 12% alpha tint behind the content, and the border is added
    // only when one is passed. Without a colour, the plain card background is used.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(color?.copy(alpha = 0.12f) ?: AppColors.card)
            .then(if (border != null) Modifier.border(2.dp, border, RoundedCornerShape(14.dp)) else Modifier)
            .padding(pad), verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

/**
 * The label uses the accent's paired text colour only when the button colour equals the accent
 * exactly. Every other colour gets black text. A minimum size of 9 is passed to FitText.
 */
@Composable fun BlendWideButton(title: String, color: Color = AppColors.accent, large: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().height(if (large) 56.dp else 48.dp), shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = if (color == AppColors.accent) AppColors.onAccent else Color.Black),
        contentPadding = PaddingValues(horizontal = 10.dp)) { FitText(title, if (large) 20f else 17f, minFontSize = 9f, fontWeight = FontWeight.Bold) }

@Composable fun BlendTricolorBar(parts: List<Pair<Double, Color>>, total: Double) {
    // A zero or negative total falls back to 1.0 to avoid dividing by zero.
    val t = if (total > 0) total else 1.0
    BoxWithConstraints(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFF333333))) {
        Row(Modifier.fillMaxWidth().fillMaxHeight()) {
            // Each segment's share is value / total, clamped to 0..1, so 21 of 100 gives 0.21.
            parts.forEach { (value, c) -> Box(Modifier.width(this@BoxWithConstraints.maxWidth * (value / t).toFloat().coerceIn(0f, 1f)).fillMaxHeight().background(c)) }
        }
    }
}

/*
 * Renders the gas steps of a blend plan with Compose, picking a visual state for each step from
 * its flags and laying out a start-to-target transition. Both functions are stateless, so callers
 * pass the gas, the flags and the values on every recomposition.
 */
// A single gas tile shows either a gas pill or a status box; a route row lays out
// a start gas and a target gas with an arrow between them.

@Composable
fun BlendGasTile(gas: Gas?, active: Boolean = false, done: Boolean = false, tileSize: Dp = 32.dp) {
    // The pill appears only for a known gas that is neither active nor done; a null gas always
    // falls through to the status box, even with both flags false.
    if (gas != null && !active && !done) {
        GasPill(gas, showIcon = true)
    } else {
        // The done flag wins over active: done gives the success color with a check mark, and any
        // other case gives the caution color with a down arrow.
        Box(
            modifier = Modifier.size(tileSize).background(if (done) AppColors.success else AppColors.caution, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (done) "✓" else "↓", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun BlendRouteRow(app: AppSettings, start: Gas, startValue: Double, target: Gas, targetValue: Double) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            GasPill(start, compact = true)
            Text(app.p1(startValue), fontSize = 12.sp, color = AppColors.secondary)
        }
        // Weight 1 lets the arrow take all leftover width, pushing the target column to the row's
        // far end.
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.weight(1f), tint = AppColors.secondary)
        // End alignment keeps the target pill and its value flush right, mirroring the start
        // column.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            GasPill(target, compact = true)
            Text(app.p1(targetValue), fontSize = 12.sp, color = AppColors.secondary)
        }
    }
}

/*
 * Draws a horizontal pressure bar for a blend plan, with labelled pressure marks underneath.
 * BlendPressureBar computes one scale maximum, `top`. It passes `top` to drawBlendSegments for the
 * canvas and uses the same value to place the labels, so the text lines up with the segment edges.
 * Segments after highlightIndex are faded.
 */

@Composable
fun BlendPressureBar(app: AppSettings, segments: List<BarSegment>, highlightIndex: Int? = null) {
    // Adds 8% headroom so the highest segment stops short of the right edge, e.g. a maximum of 200
    // gives a top of 216. An empty list gives 1.08.
    val top = (segments.maxOfOrNull { max(it.from, it.to) } ?: 1.0) * 1.08
    // Distinct pressure marks, dropping ones closer than 0.05 to the previous mark
    val ticks = buildList<Double> {
        // Zero is always included. Sorting lets each value be compared only with its neighbour, so
        // 0, 50, 50.03, 120 keeps 0, 50 and 120.
        for (d in (listOf(0.0) + segments.flatMap { listOf(it.from, it.to) }).sorted()) {
            if (lastOrNull() == null || d - last() > 0.05) add(d)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Canvas(Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(7.dp))) {
            drawBlendSegments(segments, highlightIndex, top, this)
        }
        BoxWithConstraints(Modifier.fillMaxWidth().wrapContentHeight()) {
            val w = maxWidth.value
            // Each label's half-width is estimated as text length times this scale plus 2 dp. For
            // "200" at font scale 1 that is 11.75 dp.
            val scale = LocalDensity.current.fontScale * 3.25f
            // Keep only labels that don't overlap the previous one; the last label always wins
            val kept = mutableListOf<Pair<Double, Float>>()
            for ((i, v) in ticks.withIndex()) {
                // Clamps the label centre so the whole label stays inside the row's width.
                val cx = min(max((v / top).toFloat() * w, app.p1n(v).length * scale + 2f), w - (app.p1n(v).length * scale + 2f))
                val lastKept = kept.lastOrNull()
                // Kept only if its left edge is at least 4 dp right of the previous kept label's
                // right edge.
                if (lastKept == null || cx - (app.p1n(v).length * scale + 2f) >= lastKept.second + app.p1n(lastKept.first).length * scale + 2f + 4) kept.add(v to cx)
                else if (i == ticks.size - 1) {
                    // An overlapping final mark replaces the previous kept label, so the highest
                    // pressure is always shown.
                    kept.removeAt(kept.size - 1)
                    kept.add(v to cx)
                }
            }
            for ((v, cx) in kept) {
                val halfWidth = app.p1n(v).length * scale + 2
                Text(app.p1n(v), modifier = Modifier.offset(x = (cx - halfWidth).dp, y = 0.dp), color = AppColors.secondary, fontSize = 10.sp, softWrap = false, maxLines = 1)
            }
        }
    }
}

private fun drawBlendSegments(
    segments: List<BarSegment>,
    highlightIndex: Int?,
    top: Double,
    scope: DrawScope
) {
    // Shares `top` with the labels, and negative pressures clamp to zero.
    fun x(v: Double) = (max(0.0, v) / top).toFloat() * scope.size.width
    val canvasHeight = scope.size.height
    scope.drawRect(AppColors.inputFill)
    segments.forEachIndexed { i, s ->
        val a = x(s.from)
        // Forces at least 1 px of width, so a zero-length segment stays visible.
        val b = max(a + 1, x(s.to))
        val faded = highlightIndex != null && i > highlightIndex
        val alpha = if (faded) 0.3f else 1f
        if (s.drain) {
            scope.drawRect(orange.copy(alpha = alpha), topLeft = Offset(a, 0f), size = Size(b - a, canvasHeight))
            // Diagonal black stripes over drained segments
            val stripe = Color.Black.copy(alpha = alpha)
            // Starting one canvas height left of `a` lets the first slanted stripe cover the left
            // corner. Stripes are 4 px wide, repeat every 9 px, and are clipped to a..b.
            var sx = a - canvasHeight
            while (sx < b) {
                scope.drawPath(Path().apply {
                    moveTo(max(a, sx), canvasHeight)
                    lineTo(min(b, sx + canvasHeight), 0f)
                    lineTo(min(b, sx + canvasHeight + 4), 0f)
                    lineTo(max(a, sx + 4), canvasHeight)
                    close()
                }, stripe)
                sx += 9
            }
        } else {
            scope.drawRect(TankColor.of(s.gas).color.copy(alpha = alpha), topLeft = Offset(a, 0f), size = Size(b - a, canvasHeight))
        }
        if (highlightIndex == i) {
            // Drawn after the fill so the outline sits on top of it.
            scope.drawRect(Color.White, topLeft = Offset(a, 0f), size = Size(b - a, canvasHeight), style = Stroke(width = with(scope) { 2.dp.toPx() }))
        }
    }
}

/*
 * Draws a live blend session's steps as a row of equal-width tiles, one per card and drain-or-fill
 * group, dimming groups whose steps are all done and outlining the group holding the session's
 * current step.
 */
/** Row of gas tiles for a live blend session, one tile per (card, drain) group of steps. */
@Composable
fun StepStrip(session: LiveBlendSession) {
    // Group by (card, isDrain); keys sort by card, with drain steps before the others on the same card.
    val groups = LinkedHashMap<Int, MutableList<Int>>()
    session.steps.indices.forEach { i ->
        val step = session.steps[i]
        // Cards 3 and 4 give drain 6, fill 7, drain 8 and fill 9, so keys never collide while
        // cards stay non-negative.
        val groupKey = step.card * 2 + (if (step.isDrain) 0 else 1)
        groups.getOrPut(groupKey) { mutableListOf() }.add(i)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Sorting replaces the map's insertion order, so tile order follows card number, not step
        // order.
        groups.toSortedMap().values.forEach { idxs ->
            val step = session.steps[idxs[0]]
            val allDone = idxs.all { session.steps[it].done }
            // Once the phase is Done, no tile is outlined even if the index still points at a
            // step.
            val isActive = idxs.any { it == session.index } && session.phase !is LiveBlendSession.Phase.Done
            Box(
                Modifier
                    .weight(1f)
                    .alpha(if (allDone) 0.7f else 1f)
                    .background(AppColors.card, RoundedCornerShape(8.dp))
                    .then(
                        if (isActive) Modifier.border(2.dp, AppColors.accent, RoundedCornerShape(8.dp))
                        else Modifier
                    )
                    .padding(6.dp),
                contentAlignment = Alignment.Center
            ) {
                // The gas shown comes only from the group's first step.
                BlendGasTile(step.gas, step.isDrain, allDone, 20.dp)
            }
        }
    }
}

/*
 * Drives a blend plan through three modes, chosen on each recomposition: an overview of step
 * cards, a form to confirm the starting gas and pressure, and a live fill session. A live session
 * in blender.live takes priority, and the local confirming flag decides between the form and the
 * overview. While a session exists, both the top-bar back action and the system back show an exit
 * dialog instead of leaving. When the session allows it, a finish button shows a message, and
 * dismissing that message cancels the session and pops the page.
 */

/** 方案步骤页：概览步骤、确认起始气体与压力、跟随实时充气会话。 */
@Composable
fun BlendStepsScreen(plan: BlendPlan) {
    val app = LocalApp.current
    val blender = app.blender
    val settings = app.settings
    val library = app.library
    val blenderNav = app.router.blenderNav
    val cylinder = BlendCylinder.make(blender.tankID, library)
    // Starts as false, so the overview shows first; exitFill resets it so a later visit does not
    // reopen the form.
    // The holders also go to the bottom bar (BlendStepsScreenContent), whose buttons write them.
    val confirmingState = remember { mutableStateOf(false) }
    var confirming by confirmingState
    val o2State = remember { mutableStateOf(0.0) }
    var o2Pct by o2State
    val heState = remember { mutableStateOf(0.0) }
    var hePct by heState
    val pressureState = remember { mutableStateOf(0.0) }
    var pressure by pressureState
    var exitDialog by remember { mutableStateOf(false) }   // 退出确认
    val finalO2State = remember { mutableStateOf(0.0) }    // 完成录入
    var finalO2 by finalO2State
    val finalHeState = remember { mutableStateOf(0.0) }
    var finalHe by finalHeState
    val doneMsgState = remember { mutableStateOf<String?>(null) }  // 完成提示文案
    var doneMsg by doneMsgState
    val nowState = remember { mutableStateOf(nowMs()) }    // 1s 节拍
    var now by nowState
    // Keyed on Unit, so one loop runs for as long as the screen is composed and stops when it
    // leaves; the live stage view reads the fresh now.
    LaunchedEffect(Unit) { while (true) { delay(1000); now = nowMs() } }
    val live = blender.live
    val hasLive = live != null
    val title = loc("方案步骤")
    // 充气中拦截系统返回，改为弹出退出确认
    BackHandler(enabled = hasLive) { exitDialog = true }
    // BackHandler and every remember call come before this early return, so the state slots stay
    // in the same order whether or not a cylinder resolves.
    if (cylinder == null) {
        AppScreen(title, { blenderNav.pop() }) {}
        return
    }
    // 充气中 → 退出确认；否则返回上一页
    val onBack: () -> Unit = { if (live != null) exitDialog = true else blenderNav.pop() }

    // 取消当前充气、退回非确认状态并返回
    fun exitFill() {
        // The session is cancelled before the pop so it does not keep running after the page is
        // gone. The calibration is saved from the live session before resetLive is called, so
        // what was learned during an abandoned fill is kept.
        blender.live?.let { saveCalibration(blender, it) }
        blender.resetLive()
        confirming = false
        blenderNav.pop()
    }

    // 关闭完成提示、清掉会话并返回
    fun finish() {
        blender.resetLive()
        doneMsg = null
        blenderNav.pop()
    }

    // 输入与方案起始气体/压力相差超过 0.05 即视为已修改
    val differs = abs(o2Pct - plan.startGas.o2 * 100) > 0.05 ||
        abs(hePct - plan.startGas.he * 100) > 0.05 ||
        abs(pressure - plan.startPressure) > 0.05
    // 经 InputRange.gas 规整后的起始气体
    val editedGas = run {
        // The two values returned by InputRange.gas become the arguments of Gas.trimix, in the
        // same order.
        val dec = InputRange.gas(o2Pct, hePct)
        Gas.trimix(dec.first, dec.second)
    }
    // A null drainTo maps to Double.MAX_VALUE and so never counts as empty; a drainTo of 0.5 or
    // 1.0 counts, while 3.0 does not.
    val startsEmpty = (plan.drainTo ?: Double.MAX_VALUE) <= 1.0
    // Keyed on the inputs and the plan, so the solver runs again only when one of them changes;
    // inputs within 0.05 of the plan reuse plan unchanged.
    val confirmedPlan = remember(differs, o2Pct, hePct, pressure, plan) {
        // 已修改：起始为空只替换起始气体与压力，否则按新起始条件重新求解
        if (!differs) plan
        else if (startsEmpty) plan.copy(startGas = editedGas, startPressure = pressure)
        else blender.settings.solver.plan(
            blender.problem.copy(startGas = editedGas, startPressure = pressure),
        )
    }
    // Cards come from the plan as passed in, not from confirmedPlan, so edits made in the form do
    // not change the overview list.
    val stepCards = BlendCard.cards(plan)

    AppScreen(
        title = title,
        onBack = onBack,
        trailing = {
            val canFinish = live?.phase is LiveBlendSession.Phase.Done
            if (canFinish) TextButton(onClick = { live?.let { complete(library, blender, settings, finalO2State, finalHeState, doneMsgState, it) } }) {
                Text(loc("完成"), color = AppColors.accent, fontWeight = FontWeight.SemiBold)
            }
        },
        // Bottom bar: begin, confirm and start, stage buttons or finish, by session state.
        footer = {
            BlendStepsScreenContent(
                live, library, blender, settings, confirmedPlan, cylinder, plan, finalO2State, finalHeState,
                doneMsgState, nowState, confirmingState, pressureState, o2State, heState,
            )()
        },
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The summary panel stays visible in every mode.
            BlendPanel { BlendPanelContent(live, plan, settings, blender)() }

            if (live != null) {
                StepStrip(live)
                // Once the session is Done, the final O2 and He values are kept in this screen's
                // state and passed down together with their setters.
                if (live.phase is LiveBlendSession.Phase.Done) {
                    DoneSection(settings, live, finalO2, finalHe, { finalO2 = it }, { finalHe = it })
                } else LiveStageView(settings, blender, live, now)
            } else if (confirming) {
                ConfirmSection(app, cylinder, plan, o2Pct, hePct, pressure, { o2Pct = it }, { hePct = it }, { pressure = it }, differs, startsEmpty, confirmedPlan)
            } else {
                // The reorder notice appears only when a solution exists and reorderNote returns
                // text for it.
                val solution = blender.solution()
                val reorder = if (solution != null) BlendResultSummary.reorderNote(solution, settings) else null
                if (reorder != null) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(orange.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text("⇅ " + loc("已调整充气顺序"), color = orange, fontWeight = FontWeight.SemiBold)
                        Text(reorder, fontSize = 15.sp)
                    }
                }
                Text(
                    locf("%d 步 · 按顺序做", stepCards.size),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp,
                )
                // The last card is found by comparing ids, so any card sharing the last card's id
                // is also drawn as last.
                stepCards.forEach { c ->
                    OverviewRow(settings, plan, c, c.id == stepCards.last().id)
                }
            }
        }
    }

    if (exitDialog) {
        ConfirmDialog(loc("退出充气？"), loc("返回后本次充气进度会丢失。"), loc("退出"),
            onConfirm = { exitFill() }, onDismiss = { exitDialog = false })
    }
    // Copying the delegated state into a local val lets the null check smart-cast it for the
    // dialog text.
    val msg = doneMsg
    if (msg != null) {
        // Both tapping outside and the confirm button call finish, so any dismissal clears the
        // session and leaves the page.
        AlertDialog(
            onDismissRequest = { finish() },
            confirmButton = { TextButton(onClick = { finish() }) { Text(loc("好")) } },
            title = { Text(loc("完成")) },
            text = { Text(msg) },
            containerColor = AppColors.cardRaised,
        )
    }
}

// Pre-fills the start check with the plan's start gas (percent) and pressure, one decimal each.
fun beginConfirm(
    plan: BlendPlan, o2: MutableState<Double>, he: MutableState<Double>,
    pressure: MutableState<Double>, confirming: MutableState<Boolean>,
) {
    var startO2 by o2; var startHe by he; var startPressure by pressure; var reviewing by confirming
    // Percentages are rounded to one decimal. For example, an o2 of 0.321 gives round(321.0) =
    // 321, which divided by 10.0 is 32.1.
    startO2 = Math.round(plan.startGas.o2 * 1000) / 10.0
    startHe = Math.round(plan.startGas.he * 1000) / 10.0
    startPressure = Math.round(plan.startPressure * 10) / 10.0
    reviewing = true
}

fun startSession(
    plan: BlendPlan?, store: BlenderStore, cylinder: BlendCylinder?,
    pressure: MutableState<Double>, confirming: MutableState<Boolean>,
) {
    var startPressure by pressure; var reviewing by confirming
    // The pressure field is clamped to 0 to 400 before the plan is checked, so the clamp
    // applies even when there is no plan.
    startPressure = Math.min(Math.max(startPressure, 0.0), 400.0)
    val plan = plan ?: return
    val cylinder = cylinder ?: return
    val problem = store.problem.copy(startGas = plan.startGas, startPressure = plan.startPressure)
    // The key depends on whether live cooling is on. A key with no saved entry starts from a
    // default ThermalCalibration.
    val key = cylinder.calibrationKey(store.settings.liveCooling)
    store.live = LiveBlendSession(
        problem,
        plan,
        store.settings.model,
        store.settings.ambientC,
        store.settings.liveCooling,
        cylinder.thermal,
        key,
        store.settings.thermalCalibration[key] ?: ThermalCalibration()
    )
    // The target is recorded only after the live session has been set.
    store.recordTarget(problem.targetGas)
    reviewing = false
}

fun saveCalibration(store: BlenderStore, session: LiveBlendSession) {
    // Adding a pair to the map overwrites any earlier calibration stored under the same key.
    store.editSettings { next -> next.copy(thermalCalibration = next.thermalCalibration + Pair(session.calibrationKey, session.calibration)) }
}

// Records the analysed fill on the library tank, books the supply gas used and
// leaves a summary note for the result view.
fun complete(
    library: LibraryStore, store: BlenderStore, settings: AppSettings,
    o2: MutableState<Double>, he: MutableState<Double>, note: MutableState<String?>,
    session: LiveBlendSession,
) {
    val fillO2 by o2; val fillHe by he; var cooledNote by note
    val pair = InputRange.gas(fillO2, fillHe)
    val gas = Gas.trimix(pair.first, pair.second)
    val finalPressure = Math.round(session.finalPressure * 10) / 10.0
    // If the tank is no longer in the library, nothing is recorded, no calibration is saved
    // and no note appears.
    val tank = library.tanks.firstOrNull { it.id == store.tankID } ?: return
    // Deep copy through JSON so the stored tank is not mutated in place.
    val filled = diveJson.decodeFromString<Tank>(diveJson.encodeToString(tank))
    filled.recordFill(gas, finalPressure)
    // Supplies are deducted by tanksAfterBlend from the list that already holds the filled
    // copy.
    library.setTanks(
        tanksAfterBlend(library.tanks.map { if (it.id == tank.id) filled else it }, session.supplies)
    )
    saveCalibration(store, session)
    store.storeProblem(store.problem.afterFill(gas, finalPressure, session.supplies))
    val mix = "O\u2082 " + format("%.1f%%", gas.o2 * 100) +
        (if (gas.he > 0.0005) " He " + format("%.1f%%", gas.he * 100) else "")
    // This note is shown in the finish dialog, which clears the session and leaves the page.
    cooledNote = locf("%@ 气瓶现在是", BlendCylinder(filled).sizeText) + "\n" +
        gas.badge + " · " + settings.p1(finalPressure) + "\n" +
        locf("%@（最终分析）· 冷却后压力", mix)
}

/*
 * Draws one blend overview card as a row: a numbered circle, a thin separator, then a three-part
 * pressure equation. A card with a drain value shows the cylinder being let down in the start gas.
 * Any other card shows its fill steps summed into one top-up with the card's gas. Both cases build
 * their numbers from the BlendPlan and the card's own step list.
 */

// One card of the blend overview: the card number in a circle, then the pressure equation
// for either draining the cylinder or topping it up with the card's gas.
@Composable
private fun OverviewRow(settings: AppSettings, plan: BlendPlan, card: BlendCard, last: Boolean)
{
    // Distinct supply titles across every plan step; fill cards label their supply only when this
    // holds more than one title.
    val kinds = plan.steps.map { supplyKindTitle(it.supplyName) }.toSet()
    Row(
        Modifier
            .fillMaxWidth()
            .background(AppColors.card, RoundedCornerShape(12.dp))
            .drawBehind {
                // Vertical separator between the number circle and the equation
                val lineX = 52.dp.toPx() + 0.5f
                drawLine(AppColors.separator, Offset(lineX, 12.dp.toPx()), Offset(lineX, size.height - 12.dp.toPx()), 1.dp.toPx())
            }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            Modifier
                .size(28.dp)
                .border(1.5.dp, if (card.drain != null) orange else AppColors.secondary, CircleShape),
            contentAlignment = Alignment.Center
        ) { Text("${card.number}", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        // Holds a 1dp slot for the separator; spacedBy puts 12dp on each side of it.
        Spacer(Modifier.width(1.dp))
        val drain = card.drain
        // Reads as start − removed = left, so card.drain is the pressure left in the cylinder:
        // start 200 and drain 50 show 200 − 150 = 50, with the start gas on both ends because
        // draining keeps the mix.
        if (drain != null) {
            val startPressure = plan.startPressure
            Equation(
                settings,
                startPressure,
                "\u2212",
                startPressure - drain,
                drain,
                orange,
                {
                    GasPill(plan.startGas, compact = true)
                },
                {
                    // A drain down to 1 or less counts as emptying the cylinder and picks the
                    // first label.
                    Text(loc(if (drain <= 1) "开阀放空" else "慢慢放"), fontSize = 11.sp, color = orange)
                },
                {
                    GasPill(plan.startGas, compact = true)
                }
            )
        } else {
            val gas = card.gas
            val firstStep = card.steps.firstOrNull()
            val lastStep = card.steps.lastOrNull()
            // Without a gas or any steps, nothing is drawn beside the number.
            if (gas != null && firstStep != null && lastStep != null) {
                // Rebuilds the pressure before the card from its first step: ended at 80 after
                // adding 30 gives 50, and a last step ending at 120 then shows 50 + 70 = 120.
                val pressureBefore = firstStep.pressureAfter - firstStep.added
                Equation(
                    settings,
                    pressureBefore,
                    "+",
                    lastStep.pressureAfter - pressureBefore,
                    lastStep.pressureAfter,
                    Color.White,
                    {
                        GasPill(gasBefore(card, plan), compact = true)
                    },
                    {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            GasPill(gas, compact = true)
                            if (kinds.size > 1) {
                                Text(supplyKindTitle(firstStep.supplyName), fontSize = 11.sp, color = AppColors.secondary, softWrap = false, maxLines = 1, modifier = Modifier.shrinkToFit())
                            }
                        }
                    },
                    {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Mix after the last step; on the last card it also carries the final
                            // gas label.
                            GasPill(lastStep.mixAfter, compact = true)
                            if (last) Text(loc("最终气体"), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = AppColors.success)
                        }
                    }
                )
            }
        }
    }
}

/*
 * Works out which gas a blend card starts from and draws a three-column pressure equation for it.
 * The gas lookup finds the card's first step inside the whole plan. The equation row splits its
 * space evenly between the before, added and after values.
 */
// Gas in the cylinder before the card's first step: the previous step's mix, or the start gas.
private fun gasBefore(card: BlendCard, plan: BlendPlan): Gas {
    // An empty card has no first step, so it starts from the plan's start gas.
    val firstStep = card.steps.firstOrNull() ?: return plan.startGas
    // If the step is not in the plan, indexOf gives -1 and the start gas is used. If the plan's
    // first step matches, index 0 also gives the start gas. A card starting at plan index 3 takes
    // step 2's mixAfter.
    val idx = plan.steps.indexOf(firstStep)
    return if (idx > 0) plan.steps[idx - 1].mixAfter else plan.startGas
}

// "before <op> added = after" row in pressure units; the result number is emphasised.
@Composable
private fun RowScope.Equation(
    settings: AppSettings,
    before: Double,
    opSymbol: String,
    addedBar: Double,
    afterBar: Double,
    afterColor: Color,
    labelBefore: @Composable () -> Unit,
    labelAdded: @Composable () -> Unit,
    labelAfter: @Composable () -> Unit,
) {
    // The unit symbol is read once and passed to all three numbers.
    val s = settings.units.pressure.symbol
    // Each of the three columns has weight 1f, so they share the width equally. The operator texts
    // keep only their natural width.
    Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Num(settings, s, before, false, Color.White)
            labelBefore()
        }
        Text(opSymbol, color = AppColors.secondary, fontSize = 18.sp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // The added amount uses afterColor, the same colour as the result. Only the before
            // value is drawn in white.
            Num(settings, s, addedBar, false, afterColor)
            labelAdded()
        }
        Text("=", color = AppColors.secondary, fontSize = 18.sp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Num(settings, s, afterBar, true, afterColor)
            labelAfter()
        }
    }
}

/*
 * Composables that render numeric terms and editable inputs inside rows. Num shows a value
 * formatted by settings.p1n, with a smaller unit label beside it, and ValueBox stacks a caption
 * over a one-decimal number field. ValueBox is a RowScope extension, so it can only be called
 * inside a Row.
 */
// One term of an equation: the formatted value followed by its unit label.
@Composable
private fun Num(settings: AppSettings, unit: String, value: Double, bold: Boolean, color: Color) = Row(
    Modifier.shrinkToFit(), verticalAlignment = Alignment.Bottom
) {
    Text(settings.p1n(value), color = color, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, fontSize = 18.sp, maxLines = 1)
    // Under Row's bottom alignment, the 2dp bottom padding lifts the 10sp unit a little above the
    // 18sp value's bottom edge.
    Text(unit, modifier = Modifier.padding(start = 2.dp, bottom = 2.dp), color = AppColors.secondary, fontSize = 10.sp, maxLines = 1)
}

/**
 * Scales the content down, to no less than [minScale] of its size, when it is wider than the space
 * offered; content that fits keeps its size. The scaled content stays at the start edge.
 */
fun Modifier.shrinkToFit(minScale: Float = 0f): Modifier = layout { measurable, constraints ->
    val p = measurable.measure(constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity))
    val scale = if (p.width > constraints.maxWidth) max(minScale, constraints.maxWidth.toFloat() / p.width) else 1f
    val w = (p.width * scale).roundToInt().coerceIn(constraints.minWidth, constraints.maxWidth)
    val h = (p.height * scale).roundToInt().coerceIn(constraints.minHeight, constraints.maxHeight)
    // The layer scales about the placeable's centre, so it is shifted back by the space it gave up.
    layout(w, h) {
        p.placeWithLayer(-((p.width * (1 - scale)) / 2).roundToInt(), -((p.height * (1 - scale)) / 2).roundToInt()) {
            scaleX = scale; scaleY = scale
        }
    }
}

@Composable
private fun RowScope.ValueBox(label: String, value: Double, range: ClosedFloatingPointRange<Double>, onUpdate: (Double) -> Unit) {
    // weight(1f) gives each ValueBox in the same Row an equal share of the width.
    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = AppColors.secondary, fontSize = 12.sp)
        // The caller owns value: edits reach it only through onUpdate, which must feed the new
        // number back in.
        LiveNumberField(value, onUpdate, modifier = Modifier.fillMaxWidth(), decimals = 1, range = range, width = 96.dp, textAlign = TextAlign.Center)
    }
}

/*
 * Renders the panel where the user confirms the cylinder's current gas before blending. It covers
 * O₂, He and pressure, the room temperature, the cooling mode, the selected cylinder and its
 * thermal model calibration. Gas edits go back to the caller through the onO2, onHe and onPressure
 * callbacks. Temperature and cooling edits are written straight into the blender settings. When
 * the confirmed gas differs from the plan's start, a tinted box follows. Its message depends on
 * whether step 0 drains the cylinder anyway, whether a recomputed plan exists, or whether the
 * target cannot be reached.
 */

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
            ValueBox("O₂ %", o2, InputRange.gasPercent, onO2)
            ValueBox("He %", he, InputRange.gasPercent, onHe)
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
            router.sheets.push { CalibrationSheet(key, cylinder, blender, router)() }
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
                            BlendGasTile(card.gas, active = card.drain != null, tileSize = 24.dp)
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

/*
 * Draws a minus/plus control that holds no state of its own: each tap reports a new value through
 * onChange, and the caller must store it and pass it back as value for the next tap to build on.
 */
// Stepper button row: a rounded, input-filled row with a decrease and an increase
// button, and each button moves the value by the step, clamped to the range.
@Composable
fun StepperButtons(
    value: Double,
    range: ClosedFloatingPointRange<Double>,
    step: Double = 1.0,
    onChange: (Double) -> Unit
) {
    // The background is clipped to the same 8dp rounded shape, so the two fixed-size buttons sit
    // inside one rounded filled strip.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.background(color = AppColors.inputFill, shape = RoundedCornerShape(8.dp))
    ) {
        // Only the lower bound is checked here: with range 0.0..10.0 and step 1.0, value 0.5 gives
        // max(0.0, -0.5) = 0.0.
        IconButton(
            onClick = {
                onChange(max(range.start, value - step))
            },
            modifier = Modifier.size(width = 40.dp, height = 32.dp),
            content = { Text("-") }
        )
        // Only the upper bound is checked here: value 9.5 with step 1.0 gives min(10.0, 10.5) =
        // 10.0.
        IconButton(
            onClick = {
                onChange(min(range.endInclusive, value + step))
            },
            modifier = Modifier.size(width = 40.dp, height = 32.dp),
            content = { Text("+") }
        )
    }
}

/*
 * Shows the finished state of a live blend session. It has a success banner with the analysed gas
 * and the final pressure against the target, an editable final-analysis panel, and a list of the
 * supplies that were drawn down. The caller owns the final O₂ and He values, so this composable
 * changes them only through onO2 and onHe.
 */
@Composable
private fun DoneSection(
    app: AppSettings,
    session: LiveBlendSession,
    finalO2: Double,
    finalHe: Double,
    onO2: (Double) -> Unit,
    onHe: (Double) -> Unit,
) {
    val lastStep = session.steps.lastOrNull()
    // If the session recorded no steps, the planned mix falls back to the problem's target gas.
    val afterGas = lastStep?.plan?.mixAfter ?: session.problem.targetGas
    // Prefill the final analysis with the planned mix, rounded to 0.1 %.
    LaunchedEffect(Unit) {
        // For example, 0.3214 × 1000 = 321.4, which rounds to 321 and then divides to 32.1.
        onO2((afterGas.o2 * 1000).roundToLong() / 10.0)
        onHe((afterGas.he * 1000).roundToLong() / 10.0)
    }
    Column(
        modifier = Modifier.fillMaxWidth().background(AppColors.success.copy(alpha = 0.15f), RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("✓ " + loc("充完了"), color = AppColors.success, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The banner pill follows the user's entered O₂ and He values, not the planned mix
            // shown in the panel below.
            val og = InputRange.gas(finalO2, finalHe)
            GasPill(Gas.trimix(og.first, og.second), large = true)
        }
        Text(locf("冷却后预计 %@ · 目标 %@", app.p1(session.finalPressure), app.p1n(session.problem.targetPressure)), fontSize = 15.sp)
    }

    BlendPanel {
        Row(verticalAlignment = Alignment.Top) {
            Text(loc("最终分析"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(locf("方案 %@", afterGas.badge), color = AppColors.secondary, fontSize = 15.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            ValueBox("O₂ %", finalO2, InputRange.gasPercent, onO2)
            ValueBox("He %", finalHe, InputRange.gasPercent, onHe)
        }
        Caption(loc("凉透后再读一次表压，可以让这只瓶子的模型更准。"))
    }

    // Non-compressor supplies whose pressure dropped during the blend: name, start, end.
    val used = session.supplies.mapNotNull { sup ->
        val original = session.problem.supplies.firstOrNull { it.id == sup.id }
        // Drops of 0.05 or less are treated as unchanged, so 200 → 199.97 is omitted. Supplies
        // with no matching id in the original problem are also skipped.
        if (sup.isCompressor || original == null || original.pressure - sup.pressure <= 0.05) null
        else Triple(sup.name, original.pressure, sup.pressure)
    }
    // The whole panel is hidden when no supply was drawn down.
    if (used.isNotEmpty()) {
        BlendPanel(pad = 12.dp) {
            Text(loc("气源剩余"), color = AppColors.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            used.forEach { (name, start, end) ->
                Row(verticalAlignment = Alignment.Top) {
                    Text(supplyTitle(name), fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text("${app.p1n(start)} → ${app.p1(end)}", fontSize = 15.sp)
                }
            }
        }
    }
}

/*
 * Draws the live blending stage. LiveStageView chooses a sub-view from the session phase and its
 * current step, and passes along the settings, session, step and time. Big shows a bold pressure
 * value, formatted by settings.p1n, next to the pressure unit symbol.
 */
// Large pressure readout followed by the pressure unit symbol.
@Composable
fun Big(settings: AppSettings, pressure: Double, color: Color, size: Int = 54) {
    // Bottom alignment plus the symbol's 6dp bottom padding seats the small unit text near the
    // lower edge of the large digits.
    Row(verticalAlignment = Alignment.Bottom) {
        // Setting lineHeight equal to the font size removes extra leading, so the row fits tightly
        // around the number.
        Text(settings.p1n(pressure), color = color, fontSize = size.sp, fontWeight = FontWeight.Bold, lineHeight = size.sp)
        Text(settings.units.pressure.symbol, color = AppColors.secondary, fontSize = 20.sp, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
    }
}

// Shows the view for the current step according to the session phase; nothing when there is no current step.
@Composable
fun LiveStageView(app: AppSettings, store: BlenderStore, session: LiveBlendSession, now: Long) {
    // The early return means an empty composable, not even the Column, when there is no current
    // step.
    val step = session.current ?: return
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        when (session.phase) {
            // In Ready, isFullDrain is tested before isDrain, so a step that matches both shows
            // FullDrain.
            LiveBlendSession.Phase.Ready -> when {
                LiveBlendSession.isFullDrain(step) -> FullDrain(app, session, step, now)
                step.isDrain -> Draining(app, session, step, now)
                else -> step.plan?.let { Filling(app, session, it, now) }
            }
            is LiveBlendSession.Phase.Filling -> if (step.isDrain) Draining(app, session, step, now) else step.plan?.let { Filling(app, session, it, now) }
            is LiveBlendSession.Phase.Stopped -> Settling(app, store, session, step, now)
            // A finished session leaves the Column empty.
            LiveBlendSession.Phase.Done -> Unit
        }
    }
}

/*
 * Builds the gas-blending step screen. `BlendPanel`
 * draws the rounded, bordered, centred card used for every status box. `FullDrain` reads a
 * `LiveBlendSession` at one moment `time` and uses it in three places: the drain instruction card,
 * the temperature chart, and an optional card previewing the next fill. All three read session
 * state for that same `time`, so the text and the chart stay in step.
 */
/**
 * Mixing steps (fill / drain) and the live temperature step chart.
 */

// ── Status panel ──

@Composable
fun BlendPanel(
    glowColor: Color?,
    border: Color?,
    heightFraction: Float,
    body: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    val base = Modifier.fillMaxWidth()
    // Only a positive fraction sets a height, so 0.5 fills half the space available. Zero or less
    // lets the content decide the height.
    val frame = if (heightFraction > 0f) base.fillMaxHeight(heightFraction) else base
    // Clipping before the background keeps the fill inside the rounded corners. A glow colour
    // fades from 12% alpha at the top to transparent.
    val panel = frame.clip(shape).then(
        if (glowColor != null) {
            Modifier.background(
                Brush.verticalGradient(
                    listOf(glowColor.copy(alpha = 0.12f), Color.Transparent)
                )
            )
        } else {
            Modifier.background(AppColors.card)
        }
    )
    // The border reuses the clip shape so its outline follows the corners. Padding is applied
    // after the border, which keeps content off the outline.
    Column(
        modifier = panel
            .border(
                1.dp,
                if (border != null) border.copy(alpha = 0.45f) else AppColors.separator,
                shape,
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = body,
    )
}

// ── Full mode ──

@Composable
private fun FullDrain(app: AppSettings, session: LiveBlendSession, step: LiveStep, time: Long) {
    // The settled reading at `time` is the start point. Later the card shows `target - from`; for
    // example, a target of 50 with a settled reading of 80 prints -30 through `p1d`.
    val from = session.restingState(time).settled
    BlendPanel(orange, orange, 0f) {
        Text(
            locf("第 %d 步 · 放气", step.card),
            color = orange,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(loc("打开阀门，放到"), color = AppColors.secondary, fontSize = 15.sp)
        Big(app, step.target, orange)
        Text(
            app.p1d(step.target - from) + " · " + loc("放完关阀"),
            color = AppColors.secondary,
            fontSize = 15.sp,
        )
    }
    TemperatureChart(session.restingState(time), session.expectedTrajectory(time), 0.0)
    // The preview card appears only when the session has an upcoming step with a plan. Otherwise
    // nothing follows the chart.
    session.upcoming?.plan?.let { upcoming ->
        BlendPanel(null, null, 0f) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Caption(loc("下一步"))
                BlendGasTile(upcoming.gas, active = false, done = false, tileSize = 24.dp)
                Text(
                    locf("%@ · 充到 %@", BlendText.verb(upcoming.gas), app.p1(upcoming.pressureAfter)),
                    fontSize = 15.sp,
                )
            }
        }
    }
}

/**
 * Renders the live panel for one fill step. Before filling it shows the gas pill and a target
 * heading; while filling it shows a pulsing dot, the stop value and an optional cooldown
 * countdown. A temperature chart is drawn after the panel.
 */
@Composable
private fun Filling(settings: AppSettings, session: LiveBlendSession, step: BlendPlanStep, nowMillis: Long) {
    val f = session.phase as? LiveBlendSession.Phase.Filling
    val fill = session.filling(nowMillis)
    // running is true only when the phase is Filling and session.filling returns a fill, and it
    // selects the in-progress layout everywhere below.
    val running = f != null && fill != null
    // 充气中且冷却等待尚未结束时,为等待结束的时刻
    val waiting = if (running) session.fillHoldEnd()?.takeIf { it > nowMillis } else null
    val pulse = (nowMillis / 1000) % 2 == 0L   // 每秒切换一次的闪烁
    // Falls back to 0.0 outside Filling; a fill that started 90 000 ms ago gives 1.5 minutes.
    val elapsed = (f?.since?.let { nowMillis - it }?.div(60_000.0)) ?: 0.0   // mm:ss 走表(仅充气中)
    // 同一气体另有其他来源时,步骤标题内联在瓶名旁
    val multi = session.steps.any { val p = it.plan; p != null && p.gas == step.gas && p.supplyName != step.supplyName }
    // Cascade steps get a circled ordinal prefix from a 1-based index clamped to the fifth symbol,
    // so cascadeIndex 2 of 3 gives "② " and index 7 still gives "⑤ ".
    fun stepTitle(s: BlendPlanStep) = (if (s.cascadeCount > 1) listOf("①","②","③","④","⑤")[(s.cascadeIndex - 1).coerceAtMost(4)] + " " else "") + BlendText.verb(s.gas) + " · " + supplyTitle(s.supplyName)
    BlendPanel {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Before filling, show a large gas pill and a target-pressure heading with a down
                // arrow.
                if (!running) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        GasPill(step.gas, large = true)
                        if (multi) Caption(stepTitle(step))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(loc("目标压力"), fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                        Icon(Icons.Default.ArrowDownward, null, tint = AppColors.accent, modifier = Modifier.size(28.dp))
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The red dot alternates each second between full and 30% opacity, driven
                        // by pulse.
                        Box(Modifier.size(8.dp).alpha(if (pulse) 1f else 0.3f)
                            .background(Color.Red, CircleShape))
                        if (multi) Caption(stepTitle(step))
                    }
                    // The hint switches to the after-cooldown wording while a hold is still
                    // pending.
                    Text(loc(if (waiting != null) "冷却后目标" else "压力表读到这个数就停"),
                        color = AppColors.secondary, fontSize = 15.sp)
                }
            }
            Text(mmss(elapsed))
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // 等待冷却或没有实时停止值时显示冷却后目标,否则显示当前停止值
                Big(settings, if (waiting != null || fill == null) step.pressureAfter else fill.stop,
                    if (waiting != null) AppColors.secondary else AppColors.accent)
            }
            // Only shown while cooldown holds. It gives a threshold 10% above pressureAfter (200
            // becomes 220, formatted by p1) and the remaining wait converted to minutes.
            if (waiting != null) Column(horizontalAlignment = Alignment.End) {
                Caption(locf("降到 %@", settings.p1(step.pressureAfter * 1.1)))
                Text(mmss(((waiting - nowMillis) / 60_000.0)),
                    color = wallBlue, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The resulting mix pill appears only before filling starts.
        if (!running) GasPill(step.mixAfter)
        // During a fill with no pending hold, the settled pressure is restated under the live stop
        // value.
        if (running && waiting == null) {
            Text(locf("冷却后 = %@", settings.p1(step.pressureAfter)), color = AppColors.secondary, fontSize = 15.sp)
        }
        // Resolve notes appear in every state.
        ResolveNotes(session)
    }
    // A live filling trajectory takes precedence; otherwise the resting state is charted against
    // the expected trajectory, with the now marker at 0.0.
    val trajectory = session.fillingTrajectory(nowMillis)
    if (trajectory != null) TemperatureChart(trajectory.state, trajectory.points, trajectory.now)
    else TemperatureChart(session.restingState(nowMillis), session.expectedTrajectory(nowMillis), 0.0)
}

@Composable
fun ResolveNotes(session: LiveBlendSession) {
    // The recalculation note gets a ↻ prefix; the failure caption is checked separately, so both
    // can appear together.
    session.resolveNote?.let { Caption("↻ $it") }
    // orange is used only for this failure caption.
    if (session.resolveFailed) Caption(loc("无法按实际情况重算，按原方案继续。"), color = orange)
}

/*
 * Draws a chart of gas and wall temperature over time for a ThermalState trajectory.
 * TemperatureChart splits the trajectory at the current time t into past and future lists and
 * works out the time span and a padded temperature range. It then lays out the legend, the axis
 * labels, the canvas and a caption. drawChart maps time and temperature to pixels and draws grid
 * lines, solid past and dashed future curves for both series, and a dot at the current point.
 */

@Composable
fun TemperatureChart(state: ThermalState, traj: List<Pair<Double, ThermalState>>, t: Double) {
    BlendPanel {
        // 图例行
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            Text("\uD83C\uDF21 " + locf("估算气温 %@", temp(state.gasC)), color = orange, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text("▮ " + locf("瓶壁 %@", temp(state.wallC)), color = wallBlue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }

        // 已过去的一段（实线）与之后的一段（虚线）都包含当前点
        val past = traj.filter { it.first < t - 1e-9 } + (t to state)
        val future = listOf(t to state) + traj.filter { it.first > t + 1e-9 }
        val points = past + future
        // Kept at least 0.1 so x() never divides by zero, e.g. when every sample sits at time 0.
        val xMax = points.maxOfOrNull { it.first }?.coerceAtLeast(0.1) ?: 1.0
        val temps = points.flatMap { listOf(it.second.gasC, it.second.wallC) }
        var lo = temps.minOrNull() ?: 0.0
        var hi = temps.maxOrNull() ?: 1.0
        // Widens a narrow range to 4 degrees around its midpoint, which also keeps hi above lo for
        // y(); e.g. 20..21 becomes 18.5..22.5, then the 10% pad of 0.4 gives 18.1..22.9.
        if (hi - lo < 4) { val mid = (hi + lo) / 2; lo = mid - 2; hi = mid + 2 }
        val pad = (hi - lo) * 0.1
        lo -= pad; hi += pad

        // Y轴标签
        Row {
            Column(
                modifier = Modifier.height(150.dp).padding(end = 4.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                // Top, middle and bottom labels line up with drawChart's three grid lines because
                // both use the same 150dp height.
                Text(format("%.0f", hi), color = AppColors.secondary, fontSize = 10.sp)
                Text(format("%.0f", (hi + lo) / 2), color = AppColors.secondary, fontSize = 10.sp)
                Text(format("%.0f", lo), color = AppColors.secondary, fontSize = 10.sp)
            }
            Canvas(Modifier.weight(1f).height(150.dp)) {
                drawChart(past, future, t, state, xMax, lo, hi)
            }
        }
        // X轴标签独立一排
        Row(verticalAlignment = Alignment.Top) {
            Text("0", color = AppColors.secondary, fontSize = 10.sp, modifier = Modifier.weight(1f).padding(start = 24.dp))
            Text(format("%.0f ", xMax) + loc("分钟"), color = AppColors.secondary, fontSize = 10.sp)
        }

        Caption(loc("橙线是气体温度，决定压力表读数；蓝线是瓶身温度，即手摸到的温度。停止后气体很快贴近瓶身，之后一起慢慢冷却。"))
    }
}

private fun DrawScope.drawChart(
    past: List<Pair<Double, ThermalState>>, future: List<Pair<Double, ThermalState>>,
    t: Double, state: ThermalState,
    xMax: Double, lo: Double, hi: Double,
) {
    val w = size.width; val h = size.height
    // Canvas y grows downward, so lo maps to h and hi maps to 0.
    fun y(v: Double) = h - ((v - lo) / (hi - lo)).toFloat() * h
    fun x(tt: Double) = (tt / xMax).toFloat() * w

    // 网格
    for (i in 0..2) {
        // i = 0, 1, 2 places lines at the top, the middle and the bottom.
        val yy = h * i / 2
        drawLine(AppColors.separator, Offset(0f, yy), Offset(w, yy), strokeWidth = 0.5f)
    }

    fun series(pts: List<Pair<Double, ThermalState>>, sel: (ThermalState) -> Double, color: Color, dashed: Boolean) {
        // A list holding only the current point, e.g. past at t = 0, draws nothing.
        if (pts.size < 2) return
        val path = Path()
        pts.forEachIndexed { i, (tt, st) ->
            val px = x(tt); val py = y(sel(st))
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        // Dashes are 10px on and 8px off.
        drawPath(path, color, style = Stroke(width = 2.dp.toPx(), pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(10f, 8f)) else null))
    }
    // Gas is drawn before wall, so the wall curves paint over gas where they overlap.
    series(past, { it.gasC }, orange, false)
    series(future, { it.gasC }, orange, true)
    series(past, { it.wallC }, wallBlue, false)
    series(future, { it.wallC }, wallBlue, true)

    // 当前点
    drawCircle(orange, radius = 4.dp.toPx(), center = Offset(x(t), y(state.gasC)))
}

/*
 * Renders the action controls for a live blend session, choosing them from the session's phase: a
 * start or advance button when ready, a stop button while filling, and a top-up and advance pair
 * once stopped. Every control calls straight into LiveBlendSession. Actions that move to another
 * step or add a top-up are followed by the save callback, while start and stop are not. The hold
 * countdown and the temperature lock are judged against the nowMillis the caller passes in, so
 * they change only when a new time arrives.
 */
// Draws the live stage buttons for the current step and phase of a blend session.
@Composable
fun LiveStageButtons(app: AppSettings, session: LiveBlendSession, nowMillis: Long, save: () -> Unit) {
    // Without a current step there is nothing to act on, so nothing is drawn in any phase.
    val current = session.current ?: return
    when (val phase = session.phase) {
        LiveBlendSession.Phase.Ready -> {
            // A full-drain step has no start or stop: its single button moves straight to the next
            // step and then persists the session.
            if (LiveBlendSession.isFullDrain(current)) {
                BlendWideButton(loc("\u653e\u5b8c\u4e86\uff0c\u4e0b\u4e00\u6b65"), AppColors.caution) {
                    session.next()
                    save()
                }
            } else {
                // Drain and fill steps share this button, and only its label and color depend on
                // isDrain.
                BlendWideButton(
                    if (current.isDrain) "\u25b6\ufe0e " + loc("\u5f00\u9600\u653e\u6c14") else "\u25b6\ufe0e " + loc("\u5f00\u59cb\u5145\u6c14"),
                    if (current.isDrain) AppColors.caution else AppColors.success,
                    large = true
                ) { session.start() }
            }
        }
        is LiveBlendSession.Phase.Filling -> {
            // The hold counts only while nowMillis is before its end. For example, with an end of
            // 10000, a time of 9500 gives a hold and a time of 10000 gives null.
            val hold = session.fillHoldEnd()?.takeIf { nowMillis < it }
            // Drain steps never produce a temperature, so only the hold can lock them.
            val temp = if (current.isDrain) null else session.filling(nowMillis)?.state?.gasC
            // Stopping is blocked while the gas is at or above 55 degrees.
            val tooHot = temp != null && temp >= LiveBlendSession.stopMaxGasC
            // Being locked only dims the button and ignores plain taps; a long press still reaches
            // session.stop().
            val locked = hold != null || tooHot
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // pointerInput is keyed on locked so the gesture handler restarts whenever the
                // lock changes; without the key, onTap would keep the lock value from the first
                // composition.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(Color.Red.copy(alpha = if (locked) 0.35f else 1f), RoundedCornerShape(12.dp))
                        .pointerInput(locked) {
                            // A long press always stops; a tap stops only when not locked.
                            detectTapGestures(
                                onLongPress = { session.stop() },
                                onTap = { if (!locked) session.stop() },
                            )
                        }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (current.isDrain) "\u25a0 " + loc("\u5173\u9600") else "\u25a0 " + loc("\u505c\u6b62\u5145\u6c14"),
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // When both causes apply, the hold caption is shown instead of the temperature
                // caption, and the long-press hint appears for either cause.
                if (locked) {
                    if (hold != null) Caption(loc("\u5012\u8ba1\u65f6\u7ed3\u675f\u540e\u624d\u80fd\u505c\u6b62"))
                    else if (temp != null) Caption(locf("\u6c14\u4f53\u7ea6 %@\uff0c\u964d\u5230 %@ \u4ee5\u4e0b\u624d\u80fd\u505c", app.temperature(temp), app.temperature(LiveBlendSession.stopMaxGasC)))
                    Caption(loc("\u957f\u6309\u53ef\u5f3a\u5236\u505c\u6b62"))
                }
            }
        }
        is LiveBlendSession.Phase.Stopped -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Calls topUpMore and then saves. It shares the row with the advance button in a 1 to
            // 1.4 width split.
            OutlinedButton(
                onClick = { session.topUpMore(); save() },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                FitText(
                    text = if (current.isDrain) loc("\u518d\u653e\u4e00\u70b9") else loc("\u7ee7\u7eed\u8865\u4e00\u70b9"),
                    color = AppColors.accent,
                    fontSize = 15f,
                    minFontSize = 9f,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // With no upcoming step the button shows the finish label. Otherwise it names the
            // upcoming card number and the gas verb, or a drain label when the step has no gas.
            val upcoming = session.upcoming
            val upcomingTitle = if (upcoming == null) {
                loc("\u5b8c\u6210")
            } else {
                // Only cards numbered above zero are grouped, so card 0 steps never get a position
                // suffix.
                val sameCardSteps = session.steps.filter { it.card == upcoming.card && upcoming.card > 0 }
                val baseTitle = locf("\u5f00\u59cb\u7b2c %d \u6b65 \u00b7 %@", upcoming.card, upcoming.gas?.let { BlendText.verb(it) } ?: loc("\u653e\u6c14"))
                // Several steps share this card: show the position within them after the card number.
                val title = if (sameCardSteps.size > 1)
                    // For example, if the upcoming step is the second of three steps on card 4,
                    // the first standalone 4 in the title becomes "4 (2/3)". The word boundaries
                    // keep a 4 inside 14 from matching.
                    baseTitle.replaceFirst(Regex("\\b${upcoming.card}\\b"), "${upcoming.card} (${sameCardSteps.indexOf(upcoming) + 1}/${sameCardSteps.size})")
                else baseTitle
                "\u25b6\ufe0e $title"
            }
            // The button color marks the last step; a tap advances and then saves.
            Box(Modifier.weight(1.4f)) {
                BlendWideButton(
                    upcomingTitle,
                    if (session.isLast) AppColors.accent else AppColors.success,
                ) { session.next(); save() }
            }
        }
        // A finished session needs no controls.
        LiveBlendSession.Phase.Done -> Unit
    }
}

/*
 * Renders the calibration screen for one thermal-calibration entry, looked up by key in the
 * blender store's settings, and passes that snapshot to small row composables. The second section,
 * with the outlet history and the reset button, appears only once something has been learned.
 * Reset goes back to the store with the same key.
 */
// Model calibration screen: learned thermal corrections, outlet learning and reset.
@Composable
fun CalibrationView(key: String, title: String, onBack: () -> Unit) {
    val store = LocalApp.current.blender
    val app = LocalApp.current.settings
    // A missing key falls back to a default ThermalCalibration, so the screen still renders before
    // any calibration exists.
    val cal = store.settings.thermalCalibration[key] ?: ThermalCalibration()
    AppScreen(loc("模型校准"), onBack = onBack, trailing = { BarButton(loc("完成"), primary = true, onClick = { onBack() }) }) {
        FormSection(title, footer = loc("每次在冷却时把 App 读数对齐到压力表，模型就学一次（最近 10 次，越新权重越大）。")) {
            row { CalibrationCountRow(cal)() }
            row { CalibrationHeatFactorRow(cal)() }
            row { CalibrationCoolFactorRow(cal)() }
            // The spread and outlet rows appear only when those values are non-null.
            cal.spread?.let { row { CalibrationAlignmentRow(app, it)() } }
            cal.outletC?.let { row { CalibrationOutletLabel(it, cal)() } }
        }
        // When nothing has been learned yet, this section is hidden, leaving nothing to reset.
        if (cal.count > 0 || cal.outlet.isNotEmpty()) {
            FormSection {
                if (cal.outlet.isNotEmpty()) row { ClearOutletAction(store, key, cal)() }
                row { ClearCalibrationAction(store, key)() }
            }
        }
    }
}
