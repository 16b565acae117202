/*
 * Declares a single string constant that only this file can use as a key.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.DepthUnit
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.Gas
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PlanCalculator
import com.rendavan.divekit.PlanChain
import com.rendavan.divekit.PlanCircuit
import com.rendavan.divekit.PlanLevel
import com.rendavan.divekit.PlanTank
import com.rendavan.divekit.PlanWarning
import com.rendavan.divekit.PressureUnit
import com.rendavan.divekit.ProfileKind
import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.Tank
import com.rendavan.divekit.diveJson
import com.rendavan.divekit.format
import com.rendavan.divekit.newId
import com.rendavan.divekit.nowMillis
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.serialization.encodeToString

/**
 * Being private, this constant is not visible outside this file.
 */
internal const val LAST_MACHINE_KEY = "lastPlanMachine"

/*
 * Helpers behind the plan editor screen that turn its draft into stored plans and route tank
 * choices back into it. Saving deep-copies the draft through JSON, names a blank copy with a depth
 * · time · gas summary, stores it and remembers the bottom tank and rebreather machine. The
 * model's lastSaved snapshot lets auto-save skip unchanged drafts. The following-plan and save-as
 * flows persist the current draft first, store a new plan, pop this screen and reopen the editor
 * on the new plan.
 */
// The plan name defaults to a summary (depth · time · gas) while it is left blank.
internal fun planEditorDefaultName(model: PlanEditorModel, settings: AppSettings): String {
    val draft = model.draft
    // Depth is the deepest level and time is the last level's minutes, rounded. With no levels,
    // both are 0. For example, levels down to 40.0 ending at 35.4 min give depth(40.0) · 35 min ·
    // gas.
    val maxDepth = draft.levels.maxOfOrNull { it.depth } ?: 0.0
    val time = Math.round(draft.levels.lastOrNull()?.minutes ?: 0.0)
    // Open circuit names the main tank's gas and falls back to OC. A rebreather names the machine
    // and falls back to CC.
    val gas = if (draft.circuit == PlanCircuit.openCircuit) {
        draft.mainTank?.tank?.planGasLabel ?: "OC"
    } else {
        draft.machine?.name ?: "CC"
    }
    return "${settings.depth(maxDepth)} · $time min · $gas"
}

// --- save ---

private fun planEditorPersist(model: PlanEditorModel, store: LibraryStore, settings: AppSettings, state: AppState) {
    // Store an independent copy of the draft (JSON round trip).
    val item = diveJson.decodeFromString<SavedPlan>(diveJson.encodeToString(model.draft))
    // Only the stored copy gets the default name. The draft keeps its blank name, so the summary
    // is recomputed on every save and follows later edits.
    if (item.name.isBlank()) item.name = planEditorDefaultName(model, settings)
    item.mainTank?.let { PlanBottomTank.set(state, it.tank.id) }
    if (item.circuit == PlanCircuit.rebreather) {
        item.machine?.let { state.prefs.edit().putString(LAST_MACHINE_KEY, it.id).apply() }
    }
    store.upsert(item)
    // This snapshot is the draft, not the renamed copy. The next comparison in autoSave
    // therefore sees no change from the default name.
    model.lastSaved = model.draft
}

/** Persist when the draft changed since the last save, or, when forced, when it isn't stored yet. */
internal fun autoSave(
    model: PlanEditorModel,
    store: LibraryStore,
    settings: AppSettings,
    state: AppState,
    force: Boolean = false,
) {
    val changed = model.draft != model.lastSaved
    // Forcing writes an unchanged draft only when no stored plan has its id yet, such as a new
    // plan that was never edited.
    if (changed || (force && store.plans.none { it.id == model.draft.id })) {
        planEditorPersist(model, store, settings, state)
    }
}

// --- tank selection ---

private fun planEditorPick(
    model: PlanEditorModel,
    state: AppState,
    tank: Tank,
    target: PickerTarget,
    replaceTankId: String?,
) {
    // The chosen tank is deep-copied, so later edits to this plan tank don't reach the picked
    // object.
    val picked = PlanTank(tank = diveJson.decodeFromString<Tank>(diveJson.encodeToString(tank)))
    when (target) {
        PickerTarget.main -> {
            model.edit { mainTank = picked }
            PlanBottomTank.set(state, tank.id)
        }
        // When canAddStageTank is false, the pick is silently dropped.
        PickerTarget.other -> model.edit { if (canAddStageTank) otherTanks = otherTanks + picked }
        PickerTarget.diluent -> model.edit { diluent = picked }
        PickerTarget.oxygen -> model.edit { oxygen = picked }
        PickerTarget.bailoutTank -> model.edit { if (canAddBailoutTank) bailoutTanks = bailoutTanks + picked }
        PickerTarget.replaceOther -> model.edit {
            // Tanks are matched by PlanTank id. An unknown replaceTankId leaves the list
            // unchanged.
            otherTanks = otherTanks.map { t -> if (t.id == replaceTankId) picked else t }
        }
        PickerTarget.replaceBailout -> model.edit {
            bailoutTanks = bailoutTanks.map { t -> if (t.id == replaceTankId) picked else t }
        }
        PickerTarget.bailoutDiluent -> model.edit { bailoutDiluent = picked }
        PickerTarget.bailoutOxygen -> model.edit { bailoutOxygen = picked }
    }
}

/**
 * This returns the id of the tank already in the slot so the picker can mark it. Targets that only
 * add tanks (other, bailoutTank) have no current tank and get null.
 */
private fun planEditorCurrentTankId(plan: SavedPlan, target: PickerTarget, replaceTankId: String?): String? =
    when (target) {
        PickerTarget.main -> plan.mainTank?.tank?.id
        PickerTarget.diluent -> plan.diluent?.tank?.id
        PickerTarget.oxygen -> plan.oxygen?.tank?.id
        PickerTarget.replaceOther -> plan.otherTanks.firstOrNull { it.id == replaceTankId }?.tank?.id
        PickerTarget.replaceBailout -> plan.bailoutTanks.firstOrNull { it.id == replaceTankId }?.tank?.id
        PickerTarget.bailoutDiluent -> plan.bailoutDiluent?.tank?.id
        PickerTarget.bailoutOxygen -> plan.bailoutOxygen?.tank?.id
        else -> null
    }

internal fun openPicker(
    router: Router,
    plan: SavedPlan,
    model: PlanEditorModel,
    state: AppState,
    target: PickerTarget,
    replaceTankId: String? = null,
) {
    // Oxygen slots get a 100 % O2 template and a filter that allows only tanks at 99.5 % O2 or
    // more.
    val isOxygen = target == PickerTarget.oxygen || target == PickerTarget.bailoutOxygen
    // Template for a newly created tank: pure oxygen or air.
    val template = if (isOxygen) {
        Tank(name = "", o2 = 100.0, spec = "", waterVolume = 3.0, workingPressure = 200.0)
    } else {
        Tank(name = "", o2 = 21.0, spec = "", waterVolume = 12.0, workingPressure = 232.0)
    }
    // Oxygen targets only offer (near) pure oxygen tanks.
    pickTank(
        router,
        target.title,
        if (isOxygen) { t: Tank -> t.o2 >= 99.5 } else { _: Tank -> true },
        planEditorCurrentTankId(plan, target, replaceTankId),
        template,
    ) { t -> planEditorPick(model, state, t, target, replaceTankId) }
}

// --- leaving the editor ---

internal fun planEditorSaveAndClose(
    nav: Nav,
    model: PlanEditorModel,
    store: LibraryStore,
    settings: AppSettings,
    state: AppState,
) {
    // This call is not forced, so an unchanged, never-stored draft is not written on close.
    autoSave(model, store, settings, state)
    nav.pop()
}

// --- following plan ---

internal fun planEditorAddFollowingPlan(
    model: PlanEditorModel,
    plans: List<SavedPlan>,
    store: LibraryStore,
    nav: Nav,
    state: AppState,
    settings: AppSettings,
    intervalText: String,
) {
    // Text that can't be parsed falls back to 1.0. The value is then clamped into
    // PlanChain.intervalRange.
    val interval = parseInput(intervalText) ?: 1.0
    if (PlanChain.canAddNext(model.draft, plans)) {
        // The current draft is stored first, so store.plans holds it when the chain root is
        // resolved.
        planEditorPersist(model, store, settings, state)
        val next = PlanChain.makeNext(model.draft, InputRange.clamp(interval, PlanChain.intervalRange))
        store.upsert(next)
        val rootId = PlanChain.root(model.draft, store.plans).id
        nav.pop()
        openChain(state, rootId)
        // The editor opens the stored instance of the next plan when it is found, or the in-memory
        // one otherwise.
        openPlanEditor(state, store.plans.firstOrNull { it.id == next.id } ?: next)
    }
}

// --- save-as (a new independent plan copy) ---

internal fun planEditorSaveAsNewPlan(
    model: PlanEditorModel,
    store: LibraryStore,
    nav: Nav,
    state: AppState,
    settings: AppSettings,
    name: String,
) {
    planEditorPersist(model, store, settings, state)
    // The copy gets a fresh id and timestamps. previousPlanID is cleared so it joins no chain.
    val copy = diveJson.decodeFromString<SavedPlan>(diveJson.encodeToString(model.draft)).apply {
        id = newId()
        this.name = name
        createdAt = nowMillis()
        modifiedAt = createdAt
        previousPlanID = null // a new independent plan, not a continuation of this one
    }
    val list = store.plans.toMutableList()
    // Insert right after the current plan, or at the top if it isn't stored.
    val at = list.indexOfFirst { it.id == model.draft.id }.let { if (it >= 0) it + 1 else 0 }
    list.add(at, copy)
    store.setPlans(list)
    nav.pop()
    openPlanEditor(state, copy)
}

/*
 * Renders a modal prompt that collects one line of text and hands it back through callbacks. The
 * dialog keeps its own string state, seeded from the initial value, and edits in the field update
 * it. Confirming calls onConfirm with the current text and then onDismiss, so the caller should
 * close the dialog only in onDismiss. Cancelling only calls onDismiss.
 */
// A dialog with an optional message and a single-line text field whose value is confirmed or dismissed.
@Composable
fun TextPromptDialog(
    title: String,
    message: String?,
    initial: String,
    placeholder: String,
    keyboard: KeyboardType,
    confirm: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so initial is read only when the dialog first enters composition; a
    // later change to initial does not reset what the user typed.
    var text by remember { mutableStateOf(initial) }
    // A back press or outside tap goes straight to onDismiss, so the typed text is dropped without
    // calling onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = AppColors.cardRaised,
        title = { Text(title) },
        text = {
            Column {
                if (message != null) {
                    Text(
                        message,
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = AppColors.secondary,
                        fontSize = 14.sp,
                    )
                }
                // The field shows this state's value, not text, and onValueChange updates both, so
                // the two stay in step while text keeps the plain string for onConfirm.
                val selectAll = rememberSelectAllState(text)
                OutlinedTextField(
                    value = selectAll.value,
                    onValueChange = {
                        selectAll.value = it
                        text = it.text
                    },
                    modifier = Modifier.selectAllOnFocus(selectAll),
                    placeholder = { Text(placeholder) },
                    keyboardOptions = KeyboardOptions(keyboardType = keyboard),
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onConfirm(text)
                onDismiss()
            }) { Text(confirm) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

/*
 * Renders the editable list of dive levels: a header with an add action, one row per level holding
 * a depth field and a bottom-time field, and a note on how bottom time is counted. Depth is stored
 * in one unit and shown in the user's unit through settings.units.depth, while minutes pass
 * through unchanged. Every change goes to the model, either directly via model.edit or via the
 * levelsDepthChanged, levelsMinutesChanged and levelsRemoveAt helpers. The rows are rebuilt from
 * model.draft.levels on each recomposition, so the screen shows whatever the model holds.
 */
@Composable
internal fun LevelsSection(settings: AppSettings, model: PlanEditorModel) {
    val depth = settings.units.depth
    Column(modifier = Modifier.padding(horizontal = AppLayout.inset).padding(top = AppLayout.sectionSpacing)) {
        Row(modifier = Modifier.padding(start = 16.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                loc("深度 / 底部时间"),
                modifier = Modifier.weight(1f),
                color = AppColors.secondary, fontSize = 13.sp,
            )
            Text(
                "＋ ${loc("添加")}",
                color = AppColors.accent, fontSize = 15.sp,
                modifier = Modifier
                    .clickable {
                        // A new level copies the last level's stored depth, or 30.0 when the list
                        // is empty, and always starts at 10.0 minutes; the list is replaced rather
                        // than mutated, so the model sees a new value.
                        model.edit {
                            val last = levels.lastOrNull()
                            levels = levels + PlanLevel(depth = last?.depth ?: 30.0, minutes = 10.0)
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        Column(modifier = Modifier.fillMaxWidth().background(AppColors.card, RoundedCornerShape(10.dp))) {
            // Field labels are hidden on narrow screens or at a large system font scale.
            val configuration = LocalConfiguration.current
            // Either test alone makes the layout narrow: a 411dp screen at font scale 1.3 drops
            // the labels because of the scale check.
            val isNarrow = configuration.screenWidthDp < 360 || configuration.fontScale > 1.15f
            model.draft.levels.forEachIndexed { idx, lv ->
                if (idx > 0) HorizontalDivider(Modifier.padding(start = 16.dp), 0.5.dp, AppColors.separator)
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp)) {
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        if (!isNarrow) FitText(loc("深度"), 16f, Modifier.weight(1f, fill = false), 8f)
                        Spacer(Modifier.width(6.dp))
                        // The field shows depth rounded to a whole display unit, so a stored depth
                        // that converts to 98.4 appears as 98; the range bounds are rounded inward
                        // with ceil and floor, so both whole-number limits stay inside
                        // InputRange.depth after conversion.
                        LiveNumberField(
                            value = Math.round(depth.display(lv.depth)).toDouble(),
                            onValueChange = { v -> setLevelDepth(model, lv, depth, v) },
                            decimals = 0,
                            range = ceil(depth.display(InputRange.depth.start))..floor(depth.display(InputRange.depth.endInclusive)),
                            width = 60.dp,
                        )
                        Text(depth.symbol, modifier = Modifier.padding(start = 4.dp), color = AppColors.secondary, softWrap = false, maxLines = 1)
                    }
                    Spacer(Modifier.width(10.dp))
                    // The minutes group gets weight 1.25 against 1 for depth and is end-aligned,
                    // so its field sits toward the remove button.
                    Row(modifier = Modifier.weight(1.25f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
                        if (!isNarrow) FitText(loc("底部时间"), 16f, Modifier.weight(1f, fill = false), 8f)
                        Spacer(Modifier.width(6.dp))
                        LiveNumberField(
                            value = lv.minutes,
                            onValueChange = { v -> setLevelTime(model, lv, v) },
                            decimals = 0,
                            range = InputRange.segmentMinutes,
                            width = 52.dp,
                        )
                        Text("min", modifier = Modifier.padding(start = 4.dp), color = AppColors.secondary, softWrap = false, maxLines = 1)
                    }
                    // The remove button appears only while more than one level exists; otherwise a
                    // spacer of the same 32dp width keeps both fields in the same place.
                    if (model.draft.levels.size > 1) {
                        // The click removes by the index captured when this row was composed.
                        IconButton(onClick = { removeLevel(model, idx) }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Default.RemoveCircle, contentDescription = "删除", tint = AppColors.secondary)
                        }
                    } else {
                        Spacer(Modifier.width(32.dp))
                    }
                }
            }
        }
        // The note follows settings.planner.levelTimeIncludesDescent: when set, bottom time is
        // runtime from entering the water and includes descent; otherwise it is the time spent at
        // that depth, excluding descent.
        Text(
            loc(if (settings.planner.levelTimeIncludesDescent)
                "底部时间为从入水起的运行时间（含下潜）。"
            else "底部时间为在该深度的停留时间（不含下潜）。"),
            color = AppColors.secondary, fontSize = 13.sp,
            modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp)
        )
    }
}

/*
 * Helpers for the dive plan editor that change levels and show gas readouts. The level setters
 * rewrite the draft through model.edit by swapping out the level whose id matches, so list order
 * and other levels stay unchanged. SubLabel reads
 * model.draft and passes it to MaxDepthInfo, which judges the gas against the first settings that
 * PlanCalculator derives for that plan.
 */
/**
 * The raw value is in the user's display unit and is stored in meters, so 30 ft is saved as about
 * 9.1 m.
 */
private fun setLevelDepth(model: PlanEditorModel, level: PlanLevel, unit: DepthUnit, raw: Double) {
    model.edit { levels = levels.map { lv -> if (lv.id == level.id) lv.copy(depth = unit.toMeters(raw)) else lv } }
}

/**
 * Replaces the time of the level with a matching id and stores the minutes exactly as given.
 */
private fun setLevelTime(model: PlanEditorModel, level: PlanLevel, minutes: Double) {
    model.edit { levels = levels.map { lv -> if (lv.id == level.id) lv.copy(minutes = minutes) else lv } }
}

/**
 * Targets a level by position, not by id, so the index must match the current draft's level list.
 */
private fun removeLevel(model: PlanEditorModel, index: Int) {
    model.edit { removeLevels(setOf(index)) }
}

// Short, semi-bold caption row in the secondary color.
@Composable
fun SubLabel(text: String, gas: Gas?, model: PlanEditorModel, isOC: Boolean) {
    // Row so the optional gas-limit report can right-align against the helper text.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weight lets the caption take the free width and pushes the readout to the right
        // edge.
        Text(
            text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            color = AppColors.secondary, modifier = Modifier.weight(1f),
        )
        // When the caller supplies a gas, surface its ppO₂ and END at the plan's
        // deepest level.
        if (gas != null) {
            // The readout uses the saved draft, so it follows edits made through model.edit.
            MaxDepthInfo(gas, model.draft, isOC)
        }
    }
}

// Inline red/amber readouts for a gas at the plan's deepest level. ppO₂ that is hypoxic
// or above the limit reads red; END above the plan's max END reads amber.
@Composable
private fun MaxDepthInfo(gas: Gas, plan: SavedPlan, isOC: Boolean) {
    val app = LocalApp.current
    val s = app.settings
    val params = app.library.params(plan)
    // Only the first element of the calculator's settings result supplies the environment and the
    // limits used here.
    val context = PlanCalculator.settings(plan, params, s.planner).first
    // With no levels the depth falls back to 0.0, so the readout shows surface values.
    val depth = plan.levels.maxOfOrNull { it.depth } ?: 0.0
    val ppO2 = gas.ppO2(depth, context.environment)
    val end = gas.end(depth, context.o2Narcotic, context.environment)
    val bailoutMaxPPO2 = params.clampedValues().bailoutMaxPPO2
    // In open circuit the limit is bailoutMaxPPO2 plus 0.02, so 1.60 gives 1.62. The 1e-9 margin
    // keeps a value exactly at the limit from reading red.
    val ppO2OutOfRange = PlanWarning.isHypoxic(ppO2, context.minPPO2) ||
        ppO2 > (if (isOC) 0.02 + bailoutMaxPPO2 else context.maxPPO2Bottom) + 1e-9
    val ppO2Color = if (ppO2OutOfRange) AppColors.danger else AppColors.secondary
    // The 0.5 slack is in the same units as maxEND, so with a maxEND of 30 the text turns amber
    // only above 30.5.
    val endColor = if (end > context.maxEND + 0.5) AppColors.caution else AppColors.secondary
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = ppO2Color)) { append("ppO\u2082 %.2f".format(ppO2)) }
        withStyle(SpanStyle(color = AppColors.secondary)) { append(" \u00b7 ") }
        withStyle(SpanStyle(color = endColor)) { append("END ${s.depth(end)}") }
    }
    Text(text, fontSize = 12.sp)
}

/*
 * Renders plan tanks as a sorted list of rows that can be swiped from end to start to dismiss.
 * Each row keeps its state under its tank id and records its own measured width. A dismissal is
 * accepted only once the drag offset reaches half that width, and then the id is passed to
 * onSwipe.
 */
/**
 * The sort is stable, so tanks that tie on O₂, He and name keep their input order.
 */
@Composable
fun SortedTankRows(
    app: AppSettings,
    tanks: List<PlanTank>,
    onChange: (PlanTank) -> Unit,
    onSwipe: (String) -> Unit,
    alwaysIcon: Boolean = false,
    onChangeTank: (String) -> Unit
) {
    // Sorted by O₂ (ascending), He (descending), then name (alpha).
    val sorted = tanks.sortedWith(compareBy<PlanTank>({ it.tank.o2 }, { -it.tank.he }, { it.tank.name }))
    sorted.forEach { t ->
        key(t.id) {
            // The width stays 0 until the first layout, and with w at 0 every dismissal is
            // rejected.
            val boxWidthPx = remember { mutableStateOf(0) }
            // The confirm lambda needs lateinit to read the state it is given to, and runCatching
            // treats an offset that is not yet set as 0.
            lateinit var swipe: SwipeToDismissBoxState
            swipe = rememberSwipeToDismissBoxState(
                confirmValueChange = { v ->
                    val w = boxWidthPx.value
                    // Only dismiss once the row has been dragged past half its width.
                    val pastHalf = w > 0 && abs(runCatching { swipe.requireOffset() }.getOrDefault(0f)) >= w * 0.5f
                    if (v == SwipeToDismissBoxValue.EndToStart && pastHalf) {
                        // For example, on a 400 px row a 150 px drag is under the 200 px half, so
                        // the row springs back, while a 220 px drag dismisses it.
                        onSwipe(t.id)
                        true
                    } else false
                },
                positionalThreshold = { total -> total * 0.5f }
            )
            SwipeToDismissBox(
                state = swipe,
                modifier = Modifier.onSizeChanged { boxWidthPx.value = it.width },
                enableDismissFromStartToEnd = false,
                backgroundContent = { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {} }
            ) {
                // The opaque card background hides the empty background content while the row is
                // dragged.
                Box(Modifier.background(AppColors.card)) {
                    PlanTankRow(app, t, anyKind = alwaysIcon, onChange = onChange) { onChangeTank(t.id) }
                }
            }
        }
    }
}

/**
 * Replaces only the inner tank with a copy whose oxygen fraction is passed to withMix by position,
 * then hands the new PlanTank to onChange; the caller keeps ownership of state.
 */
internal fun planTankO2(
    tank: PlanTank,
    oxygen: Double,
    onChange: (PlanTank) -> Unit,
) = onChange(tank.copy(tank = tank.tank.withMix(oxygen)))

/**
 * Same as the oxygen variant, but passes helium by name so withMix's first parameter keeps its
 * default.
 */
internal fun planTankHe(
    tank: PlanTank,
    helium: Double,
    onChange: (PlanTank) -> Unit,
) = onChange(tank.copy(tank = tank.tank.withMix(he = helium)))

internal fun planTankPressure(
    tank: PlanTank,
    unit: PressureUnit,
    value: Double,
    onChange: (PlanTank) -> Unit,
) {
    // Converts the entered value from the display unit with toBar before storing it in
    // pressureBar.
    onChange(tank.copy(startPressure = unit.toBar(value)))
}

@Composable
fun SetpointLine(settings: AppSettings, profile: DiveProfile) {
    val upper = loc("底部") + " SP" + format("%.2f", profile.highSetpoint)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Only show the deco setpoint switch when it differs from the bottom setpoint
        if (profile.effectiveDecoSetpoint.minus(profile.highSetpoint).absoluteValue > 0.005) {
            // Reached only when the setpoints differ by more than 0.005; for example 1.30 and
            // 1.304 differ by 0.004, print alike under %.2f, and take the Caption branch.
            Text(
                upper + " · " + settings.depth(profile.effectiveDecoSetpointDepth),
                color = AppColors.secondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The first Text's weight without fill lets it shrink and ellipsize, so this arrow and
            // the deco setpoint keep their width.
            UpFromLineArrow(AppColors.secondary)
            Text(
                "SP" + format("%.2f", profile.effectiveDecoSetpoint),
                color = AppColors.secondary,
                fontSize = 12.sp,
                maxLines = 1,
                softWrap = false,
            )
        } else {
            // Shows only the bottom setpoint.
            Caption(upper)
        }
    }
}

/*
 * Defines a private composable form row for choosing a dive profile from a dropdown list. Whether
 * the menu is open is held only inside the row. The chosen profile is held by the caller, which
 * receives each pick through onSelect and passes it back in as profile.
 */
// Form row showing the selected machine (or a placeholder) with a dropdown to pick
// another one. CC machines also show their setpoint line.
@Composable
fun MachineMenuRow(
    settings: AppSettings,
    options: List<DiveProfile>,
    profile: DiveProfile?,
    placeholder: String,
    onSelect: (DiveProfile) -> Unit,
) {
    // The open state is remembered for each row instance and starts out closed.
    var expanded by remember { mutableStateOf(false) }
    // Brand data comes from the app-wide composition local, not from the row's parameters.
    val catalog = LocalApp.current.ccrCatalog
    // The row is only tappable when there is something to pick.
    FormRow(onClick = if (options.isNotEmpty()) {{ expanded = true }} else null) {
        if (profile != null) {
            CCRBrandBadge(catalog.brand(profile.ccrBrandID), 24.dp)
            Spacer(Modifier.width(10.dp))
        }
        // The weight gives the text column the leftover width, which keeps the icon at the row's
        // right end.
        Column(Modifier.weight(1f)) {
            Text(
                profile?.name ?: placeholder,
                color = if (profile == null) AppColors.secondary else Color.White,
            )
            if (profile != null && profile.kind == ProfileKind.cc) SetpointLine(settings, profile)
        }
        // Putting the menu in a Box with the icon anchors the dropdown at the icon's position.
        Box {
            Icon(Icons.Default.UnfoldMore, null, tint = AppColors.secondary, modifier = Modifier.size(16.dp))
            DropdownMenu(expanded, { expanded = false }) {
                options.forEach { p ->
                    DropdownMenuItem(
                        text = { Text(p.name) },
                        onClick = { onSelect(p); expanded = false },
                    )
                }
            }
        }
    }
}
