/*
 * Lists saved dive plans, one row per day, and handles opening and deleting them. Only root plans
 * are listed. A day that holds more than one chained dive opens ChainListView, and a single dive
 * opens the editor. Every row goes through PlanListRow for tap and long press. A long press stores
 * the plan in a remembered state, and while that state is non-null a ConfirmDialog is shown.
 * Confirming replaces ctx.library.plans with a filtered list. ChainListView computes the whole day
 * in one call and pops itself once the day has no dives left.
 */
package com.rendavan.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.PlanCalculator
import com.rendavan.divekit.PlanChain
import com.rendavan.divekit.PlanCircuit
import com.rendavan.divekit.PlanComputation
import com.rendavan.divekit.RuntimeFormat
import com.rendavan.divekit.SavedPlan
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Makes the whole row the touch target, so a tap and a long press anywhere in it reach the
 * caller's handlers.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PlanListRow(
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** 标签块：有图标时显示图标；否则显示单行文字，过长时缩小字号。 */
@Composable
fun PlanTag(text: String, color: Color, icon: Int? = null, size: Int = 30) {
    // The 40dp box has a fixed size, so an icon or text of any length never changes the row
    // height.
    Box(Modifier.size(40.dp).background(color, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
        if (icon != null) {
            Image(
                painterResource(icon), text, Modifier.size(size.dp),
                colorFilter = ColorFilter.tint(AppColors.onAccent),
            )
        } else {
            // Text is measured once at 12sp, and the size is scaled linearly from that width. At
            // density 2, avail is 72px, so a 100px label gives 12·72/100·0.97 ≈ 8.4sp. The 0.97
            // leaves a small margin, and the 7sp floor keeps very long labels readable, even if
            // they then overflow.
            val m = rememberTextMeasurer()
            val w = m.measure(
                text,
                TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp),
                softWrap = false, maxLines = 1,
            ).size.width.toFloat()
            // 36dp leaves 2dp on each side inside the 40dp box.
            val avail = with(LocalDensity.current) { 36.dp.toPx() }
            val fs = if (w > avail) max(7f, 12f * avail / w * 0.97f) else 12f
            Text(text, color = AppColors.onAccent, fontSize = fs.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.sp, softWrap = false, maxLines = 1)
        }
    }
}

/** OC/CC 标签 + 标题与摘要。 */
@Composable
fun RowScope.PlanRowContent(ctx: AppState, plan: SavedPlan) {
    val s = ctx.settings
    // The two icons get different sizes (30 and 32), so their artwork looks balanced inside the
    // same box.
    if (plan.circuit == PlanCircuit.openCircuit) PlanTag("OC", AppColors.accent, R.drawable.ic_oc, size = 30)
    else PlanTag("CC", AppColors.caution, R.drawable.ic_ccr, size = 32)
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // 名字单行，放不下截断。
        Text(PlanText.title(plan), fontWeight = FontWeight.SemiBold, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        // The summary runs the plan computation, so it is cached. It is recomputed only when the
        // plan, the planner settings or the library profiles change.
        val items = remember(plan, s.planner, ctx.library.profiles) { summaryItems(ctx, plan) }
        Row {
            items.forEach {
                // Each item takes an equal weight, so the three summary strings form fixed
                // columns.
                Text(it, Modifier.weight(1f), color = AppColors.secondary, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

fun gNumber(v: Double): String = formatInput(v, 4)

/** A number as typed into a field: at most [decimals] places, no trailing zeros, "." as separator. */
fun formatInput(v: Double, decimals: Int): String =
    java.math.BigDecimal(v).setScale(decimals, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/** The number in a field's text, accepting "," as the decimal separator; null when it isn't one. */
fun parseInput(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }

/** The + of the top bar. */
@Composable
fun Plus() {
    Icon(Icons.Default.Add, loc("新建"), tint = AppColors.accent)
}

/**
 * Always returns exactly three strings, so the column layout stays the same even when the
 * computation fails. The first item truncates minutes, so 24.9 shows as 24.
 */
private fun summaryItems(ctx: AppState, p: SavedPlan): List<String> {
    // 第一项：各段深度与时间。
    val primary = p.levels.joinToString(" / ") { "${ctx.settings.depth(it.depth)} ${it.minutes.toInt()}′" }
    // Any exception from the computation becomes null here. The row then shows the failure text
    // and an empty third column instead of crashing the list.
    val result = runCatching {
        PlanCalculator.compute(
            p, ctx.library.params(p), ctx.settings.planner,
            includeBailout = false,
        )
    }.getOrNull() ?: return listOf(primary, loc("无法计算"), "")
    val plan = result.plan
    return listOf(
        primary,
        locf("运行 %@′", RuntimeFormat.clock(plan.runtime).toString()),
        locf("减压 %@′", RuntimeFormat.duration(plan.timeToSurface).toString()),
    )
}

/**
 * isNew is true when no saved plan has this id, such as one just built by PlanText.newPlan. The
 * editor is pushed onto the plans tab, and getValue throws if that tab has no navigator.
 */
fun openPlanEditor(state: AppState, p: SavedPlan) {
    val isNew = state.library.plans.none { it.id == p.id }
    val editor = PlanEditorModel(p, isNew)
    state.router.tabNav.getValue(PlannerTab.plans).push { PlanEditorView(editor) }
}

/**
 * Only the id is passed. ChainListView looks the root up again on every recomposition, so it
 * reflects edits and deletions.
 */
fun openChain(state: AppState, rootID: String) {
    state.router.tabNav.getValue(PlannerTab.plans).push { ChainListView(rootID) }
}

@Composable
fun PlanListView() {
    val ctx = LocalApp.current
    val app = ctx.settings
    // Separate states for chain and single deletion let each case show its own dialog.
    val chainToDelete = remember { mutableStateOf<SavedPlan?>(null) }
    val toDelete = remember { mutableStateOf<SavedPlan?>(null) }
    // 只列出每一天的第一次潜水。
    val roots = ctx.library.plans.filter { PlanChain.isRoot(it, ctx.library.plans) }

    AppScreen(
        title = loc("潜水计划（列表）"),
        trailing = {
            IconButton(onClick = { openPlanEditor(ctx, PlanText.newPlan(ctx)) }) { Plus() }
            SettingsButton { openPlannerSettings(ctx.router) }
        },
    ) {
        // The empty check uses all plans rather than roots, so the empty state only appears when
        // nothing is saved.
        if (ctx.library.plans.isEmpty()) {
            EmptyState(loc("还没有计划"), loc("点右上角 + 新建计划。"))
        } else {
            FormSection(footer = loc("长按删除。")) {
                roots.forEach { plan ->
                    row {
                        // days includes the root itself, so a size above 1 means the day has
                        // follow-up dives. That one test picks the navigation target, the delete
                        // dialog and the row content alike.
                        val days = PlanChain.dives(plan, ctx.library.plans)
                        PlanListRow(onClick = {
                            if (days.size > 1) openChain(ctx, plan.id) else openPlanEditor(ctx, plan)
                        }, onLongClick = {
                            if (days.size > 1) chainToDelete.value = plan else toDelete.value = plan
                        }) {
                            if (days.size > 1) ChainRowContent(app, days) else PlanRowContent(ctx, plan)
                        }
                    }
                }
            }
        }
    }

    // 删除这一天的全部潜水。
    chainToDelete.value?.let { root ->
        val days = PlanChain.dives(root, ctx.library.plans)
        // The count comes from the chain at the moment the dialog shows. PlanChain.removing then
        // drops the whole chain from the plan list.
        ConfirmDialog(
            title = loc("删除这一天的全部潜水？"),
            message = locf("%@：%d 次潜水都会删除。", PlanText.title(root), days.size),
            confirm = loc("全部删除"),
            onConfirm = { ctx.library.let { it.setPlans(PlanChain.removing(root, it.plans)) } },
            onDismiss = { chainToDelete.value = null },
        )
    }
    // 单次删除。
    toDelete.value?.let { plan ->
        ConfirmDialog(
            title = loc("删除这个计划？"),
            message = PlanText.title(plan),
            confirm = loc("删除"),
            onConfirm = { ctx.library.let { it.setPlans(it.plans.filter { p -> p.id != plan.id }) } },
            onDismiss = { toDelete.value = null },
        )
    }
}

/**
 * Bounds a value for display. NaN gives 0, and positive or negative infinity gives ±999999. Finite
 * values are clamped and then rounded, so 1234567.8 gives 999999 and 12.5 gives 13.
 */
fun displayInt(d: Double): Int {
    if (d.isInfinite() || d.isNaN()) {
        if (d.isNaN()) return 0
        return if (d > 0) 999999 else -999999
    }
    // Clamping first keeps the rounded result inside ±999999 whatever the magnitude.
    val clamped = d.coerceIn(-999999.0, 999999.0)
    return clamped.roundToInt()
}

/** 多次潜水：标签 + 标题，每行两次潜水摘要。 */
@Composable
fun RowScope.ChainRowContent(settings: AppSettings, days: List<SavedPlan>) {
    // No icon is passed, so the label goes through PlanTag's shrink-to-fit text path.
    PlanTag(loc("多次"), AppColors.success)
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(PlanText.title(days[0]), fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Dives are shown two per row. Five dives give i = 0, 2, 4, which makes the rows "1. 2.",
        // "3. 4." and "5.".
        days.indices.step(2).forEach { i ->
            Row {
                Text("${i + 1}. ${PlanText.diveSummary(days[i], settings)}", Modifier.weight(1f),
                    color = AppColors.secondary, fontSize = 14.sp, maxLines = 1)
                if (i + 1 < days.size) {
                    Text("${i + 2}. ${PlanText.diveSummary(days[i + 1], settings)}", Modifier.weight(1f),
                        color = AppColors.secondary, fontSize = 14.sp, maxLines = 1)
                } else Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun ChainListView(rootID: String) {
    val ctx = LocalApp.current
    val nav = ctx.router.tabNav.getValue(PlannerTab.plans)
    val toDelete = remember { mutableStateOf<SavedPlan?>(null) }

    // root is null once the day has been deleted. days is then empty, and the effect below leaves
    // the screen.
    val root = ctx.library.plans.firstOrNull { it.id == rootID }
    val days = root?.let { PlanChain.dives(it, ctx.library.plans) } ?: emptyList()
    // 这一天删空后返回上一页。
    LaunchedEffect(days.isEmpty()) { if (days.isEmpty()) nav.pop() }
    // 一次 computeDay 算整天；算不出时每次的结果都为 null。
    val settings = ctx.settings
    val library = ctx.library
    // The result lines up with days by index. The fallback list of nulls has the same size, so
    // ChainDiveRow can always read element i.
    val results = remember(days, ctx.settings.planner, ctx.library.profiles) {
        runCatching { PlanChain.computeDay(days, { library.params(it) }, settings.planner) }.getOrNull()
            ?: days.map { null }
    }

    AppScreen(title = days.firstOrNull()?.let { PlanText.title(it) } ?: "", onBack = { nav.pop() }) {
        root?.let { header ->
            FormSection(loc("名称"), loc("这一天所有潜水共用这个名称。")) {
                row { ChainNameField(header, ctx.library).Content() }
            }
        }
        FormSection(footer = loc("长按删除。")) {
            days.forEachIndexed { i, day ->
                row {
                    // A tap opens the dive in the editor, and a long press marks it for deletion.
                    ChainRowEntry(ctx, day, toDelete, i, settings, results).Content()
                }
            }
        }
    }

    toDelete.value?.let { day ->
        val laterCount = days.size - PlanChain.index(day, ctx.library.plans) + 1
        ConfirmDialog(
            title = loc("删除这次潜水？"),
            message = if (laterCount > 1) locf("这次和后面共 %d 次潜水都会删除（它们依赖这次的残余）。", laterCount) else loc("这次潜水会被删除。"),
            confirm = loc("删除"),
            onConfirm = { ctx.library.let { it.setPlans(PlanChain.removing(day, it.plans)) } },
            onDismiss = { toDelete.value = null },
        )
    }
}

/**
 * CNS and OTU pass through displayInt, so NaN or infinite values print as bounded integers. %%
 * prints a literal percent sign.
 */
fun infoLine(r: PlanComputation): String = locf(
    "运行 %@′ · 减压 %@′ · CNS %d%% · OTU +%d",
    RuntimeFormat.clock(r.plan.runtime).toString(), RuntimeFormat.duration(r.plan.timeToSurface).toString(),
    displayInt(r.plan.cns), displayInt(r.plan.otu),
)
