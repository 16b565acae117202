/*
 * Shows the editor screen for the model's draft dive plan. On every recomposition it works out the
 * chain and validity state from the library's stored plans. The draft is spliced into a copy of
 * those plans, so chain lookups see edits that are not saved yet, while the successor check uses
 * only the stored plans. autoSave runs from four places: a 500 ms debounce after each draft
 * change, leaving composition, the pause lifecycle event, and the save button. Local flags show
 * the rename, copy and next-dive dialogs, which pass their input on to model edits or helper
 * functions.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.rendavan.divekit.Contingency
import com.rendavan.divekit.DecoGas
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.Gas
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PlanCalculator
import com.rendavan.divekit.PlanChain
import com.rendavan.divekit.PlanCircuit
import com.rendavan.divekit.PlanComputation
import com.rendavan.divekit.PlanTank
import com.rendavan.divekit.PressureUnit
import com.rendavan.divekit.ProfileKind
import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.TankIconKind
import com.rendavan.divekit.diveJson
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Composable
fun PlanEditorView(model: PlanEditorModel) {
    val app = LocalApp.current
    val settings = app.settings
    val store = app.library
    val router = app.router
    // Map.getValue throws NoSuchElementException if the router has no navigator for the plans tab.
    val nav = router.tabNav.getValue(PlannerTab.plans)
    val draft = model.draft
    var renameShown by remember { mutableStateOf(false) }
    var intervalShown by remember { mutableStateOf(false) }
    var copyShown by remember { mutableStateOf(false) }
    /**
     * The working copy, spliced into the stored plans (matched by id).
     */
    val preview = store.plans.toMutableList().also { all ->
        val at = all.indexOfFirst { it.id == draft.id }
        // A draft already stored keeps its position, and a new draft is added at the end, so the
        // chain helpers always find it in preview.
        if (at >= 0) all[at] = draft else all.add(draft)
    }
    /** The repetitive dive this plan is one dive of — null when standalone. */
    val repetitive = if (PlanChain.dives(draft, preview).size > 1) PlanChain.root(draft, preview) else null
    /** The stored plan that already continues this one, if any. */
    val linked = PlanChain.successor(draft, store.plans)
    /** Chain full from the fourth dive on, unless a successor already exists. */
    val capped = linked == null && PlanChain.index(draft, preview) >= PlanChain.maxDives
    /** Gradient factors must be valid for both the bottom gas and the bailout. */
    val params = store.params(draft)
    // The gradient-factor source is built from the draft together with the parameters the library
    // returns for it.
    val gf = PlanCalculator.gfSource(draft, params)
    // With no bottom gas chosen, air is checked instead; the save button stays disabled unless
    // both values pass gfValid.
    val gfsValid = InputRange.gfValid(gf.gf(draft.bottomGas ?: Gas.air)) && InputRange.gfValid(gf.gfBailout)
    // Because the effect is keyed on draft, each edit cancels the pending delay, so a save only
    // happens after 500 ms without further changes.
    LaunchedEffect(draft) {
        // Debounce edits before saving.
        delay(500)
        autoSave(model, store, settings, app)
    }
    // Keyed on Unit, this is set up once, and its dispose handler saves any edit still inside the
    // debounce window when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { autoSave(model, store, settings, app) }
    }
    // Saving on pause covers the app going to the background, when the composition may stay in
    // place.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        autoSave(model, store, settings, app)
    }
    // On a rebreather: take the oxygen tank from the machine, or pick the last-used machine.
    LaunchedEffect(draft.circuit) {
        // It reads model.draft rather than the captured draft, so it works on the latest value
        // when the effect starts.
        val current = model.draft
        if (current.circuit != PlanCircuit.rebreather) return@LaunchedEffect
        val machine = current.machine
        // Only a cc machine with its own oxygen tank fills a draft that has none; the !! relies on
        // the null check in this same condition.
        if (machine != null && machine.kind == ProfileKind.cc && current.oxygen == null && machine.oxygen != null) {
            model.edit { oxygen = PlanTank(tank = machine.oxygen!!) }
        }
        if (current.machine == null && store.machines.isNotEmpty()) {
            // If no id is saved, or none matches, the first machine in the library is used.
            val lastId = app.prefs.getString(LAST_MACHINE_KEY, null)
            val pick = store.machines.firstOrNull { it.id == lastId } ?: store.machines[0]
            // A deep copy, so edits to the plan's machine leave the library entry alone.
            model.edit { selectMachine(diveJson.decodeFromString<DiveProfile>(diveJson.encodeToString(pick))) }
        }
    }
    // A chain dive is titled with the chain root's title and the draft's chain index; a standalone
    // plan uses its name, or a label that depends on isNew.
    val title = repetitive?.let { locf("%@ · %d", PlanText.title(it), PlanChain.index(draft, preview)) }
        ?: draft.name.ifEmpty { loc(if (model.isNew) "新计划" else "计划") }
    /** A standalone plan that is already stored. */
    val stored = repetitive == null && store.plans.any { it.id == draft.id }
    AppScreen(
        title,
        { planEditorSaveAndClose(nav, model, store, settings, app) },
        trailing = {
            if (repetitive == null) {
                // Renaming and copying are offered only for standalone plans, and copying only
                // once the plan is stored.
                TextButton(onClick = { renameShown = true }) {
                    Text(loc("修改名称"))
                }
                if (stored) {
                    TextButton(onClick = { copyShown = true }) {
                        Text(loc("复制计划"))
                    }
                }
            }
        },
        footer = {
            Button(
                onClick = { autoSave(model, store, settings, app, force = true) },
                enabled = gfsValid
            ) {
                Text(loc("保存"))
            }
        }
    ) {
        // A following dive starts with its surface interval after the dive before it.
        if (draft.previousPlanID != null) {
            FormSection {
                row { SurfaceIntervalRowContent(draft, model)() }
            }
        }
        LevelsSection(settings, model)
        FormSection {
            if (draft.showsDiveModePicker(store.machines.size)) row { CircuitRowContent(draft, model)() }
            if (draft.circuit == PlanCircuit.openCircuit) row { PlanEditorProfileSection(store, params, model)() }
            else row { PlanEditorMachineRow(settings, store, draft, app, model) }
        }
        FormSection {
            if (draft.circuit == PlanCircuit.openCircuit) {
                row { TankSectionContent(draft, model, settings, router, app)() }
                row { PlanEditorTanksContent(model, settings, draft, router, app) }
                row { PlanEditorAddTankRow(draft, router, model, app) }
            } else {
                row { PlanEditorDiluentSection(draft, model, settings, router, app)() }
                row { PlanEditorOxygenSection(model, draft, settings, router, app)() }
            }
        }
        if (draft.circuit == PlanCircuit.rebreather) {
            BailoutSection(app, model) { target, id -> openPicker(router, draft, model, app, target, id) }
            FormSection {
                row { DrillRow { nav.push { BailoutDrillContent(model, Contingency.Standard)() } } }
            }
        }
        PlanResultSection(draft, params, repetitive != null, model)
        // The next dive continues the chain; a stored successor or a full chain blocks it.
        Button(
            onClick = { intervalShown = true },
            enabled = linked == null && !capped
        ) {
            Text(loc("下一次潜水"))
        }
    }
    if (renameShown) {
        // A name that is blank after trimming is stored as empty, so the title falls back to the
        // default label.
        TextPromptDialog(title = loc("修改名称"), message = loc("留空则自动命名（深度 · 时间 · 气体）。"), initial = draft.name, placeholder = loc("计划名称"), keyboard = KeyboardType.Text, confirm = loc("保存"), onConfirm = { model.edit { this.name = it.trim() } }, onDismiss = { renameShown = false })
    }
    if (intervalShown) {
        // The raw text goes to planEditorAddFollowingPlan along with preview, so the new dive can
        // continue from the unsaved draft.
        TextPromptDialog(title = loc("下一次潜水"), message = loc("水面间隔（小时，0.1–48）"), initial = "1", placeholder = loc("小时"), keyboard = KeyboardType.Decimal, confirm = loc("创建"), onConfirm = { given -> planEditorAddFollowingPlan(model, preview, store, nav, app, settings, given) }, onDismiss = { intervalShown = false })
    }
    if (copyShown) {
        // The suggested copy name is based on the draft's name, or on planEditorDefaultName when
        // the draft's name is blank.
        CopyNameDialog(title = loc("复制计划"), default = defaultCopyName(if (draft.name.isNotBlank()) draft.name else planEditorDefaultName(model, settings)), onConfirm = { given -> planEditorSaveAsNewPlan(model, store, nav, app, settings, given) }, onDismiss = { copyShown = false })
    }
}

/*
 * Computes the draft with the residual of the dives before it and shows the result under the
 * editor: the residual it starts from, the summary line and runtime table, the warnings and the
 * gas each tank supplies against what it holds. A plan that can't be computed shows why.
 */
@Composable
private fun PlanResultSection(draft: SavedPlan, params: DiveProfile, inDay: Boolean, model: PlanEditorModel) {
    val app = LocalApp.current
    val settings = app.settings
    val result by produceState<Result<PlanComputation>?>(null, draft, params, settings.planner) {
        value = computePlanResult(app.library, draft, settings, params, Contingency.Standard)
    }
    val computed = result ?: return
    val failure = computed.exceptionOrNull()
    if (failure != null) {
        FormSection { row { Text(errorText(failure), Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = AppColors.danger) } }
        return
    }
    val r = computed.getOrThrow()
    val env = PlanCalculator.settings(draft, params, settings.planner).first.environment
    r.plan.startResidual?.let { res ->
        FormSection(loc("残余")) {
            row { ResidualCnsRow(res)() }
            row { ResidualLeadingRow(res)() }
            row { ResidualSurfaceGfRow(res)() }
        }
    }
    PlanResultContent(r.plan, inDay, r, settings, env, draft, params, app.router, model)()
    val warnings = WarningItem.forPlan(draft, r, env, settings)
    if (warnings.isNotEmpty()) {
        FormSection(loc("警告")) {
            warnings.forEach { w ->
                row { Text(w.text, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = if (w.danger) AppColors.danger else AppColors.caution, fontSize = 13.sp) }
            }
        }
    }
    // Needed against available gas per tank; a tank short of its need reads red.
    if (r.tankUsage.isNotEmpty()) {
        FormSection(loc("用气")) {
            r.tankUsage.forEach { u ->
                row {
                    LabelRow(
                        settings.tankSummary(u.planTank.tank, u.planTank.startPressure, plan = true),
                        "${settings.gasAmount(u.needed)} / ${settings.gasAmount(u.available)}",
                        valueColor = if (u.isSufficient) AppColors.secondary else AppColors.danger,
                    )
                }
            }
        }
    }
}

/*
 * Draws one editable tank line of a dive plan: a tank icon (or a gas pill when no icon kind
 * applies) on the left, and the mix and start-pressure fields on the right. The row never changes
 * the tank itself. Each field passes its new value, the current PlanTank and onChange to a helper
 * (o2Changed, heChanged or startPressureChanged), so the caller holds the state. The vertical
 * offset between the two halves comes from the icon geometry, which lines the fields up with the
 * icon.
 */
// The PlanTankRow composable draws one tank line of the plan editor with its icon or gas pill,
// mix fields and pressure field.
@Composable
fun PlanTankRow(
    app: AppSettings, planTank: PlanTank, showMix: Boolean = true, compact: Boolean = false, anyKind: Boolean = compact,
    onChange: (PlanTank) -> Unit, onClick: (() -> Unit)? = null
) {
    val g = planTank.tank
    val u = app.units
    // anyKind defaults to compact and switches to TankIconKind.ofAny. A null kind means no icon,
    // and the gas pill is drawn instead.
    val kind = if (anyKind) TankIconKind.ofAny(g) else TankIconKind.of(g)
    // 小屏自动再缩小:总宽 = 图标 + 气瓶编辑字段组
    val narrow = LocalConfiguration.current.screenWidthDp < 360
    // For example, a compact row on a 340dp-wide screen gets 80.dp, and a full row on a wide
    // screen gets 120.dp.
    val iconW = if (compact) (if (narrow) 80.dp else 96.dp) else (if (narrow) 96.dp else 120.dp)
    // 有图标时右侧输入项对齐图标的侧字段中心,否则居中
    val knobDp = kind?.let { it.sideFieldCenterY(iconW) } ?: 16.dp
    // The field row is 32dp tall, so its center sits at 16dp. If knobDp is 40.dp, shift is 24.dp
    // and the fields are padded down by 24dp. If knobDp is 10.dp, shift is -6.dp and the icon is
    // padded down by 6dp instead.
    val shift = knobDp - 16.dp
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        val tap = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
        // Because shift has one sign, at most one of the two halves ever gets top padding.
        Box(Modifier.width(iconW).padding(top = if (shift < 0.dp) -shift else 0.dp).then(tap), contentAlignment = Alignment.TopStart) {
            if (kind != null) SideTankIcon(app, g, kind, iconW)
            else Box(Modifier.height(32.dp), contentAlignment = Alignment.CenterStart) {
                GasPill(g.gas, Modifier.width(84.dp))
            }
            if (onClick != null) {
                // The chevron badge is only drawn when the row is tappable. It sits 4dp past the
                // icon's bottom-end corner.
                Box(
                    Modifier.align(Alignment.BottomEnd).offset(4.dp, 4.dp).size(16.dp)
                        .background(Color(0xFF2B2B2B), CircleShape)
                        .border(0.5.dp, Color.White.copy(alpha = 0.15f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.KeyboardArrowDown, loc("更换气瓶"), Modifier.size(12.dp), tint = AppColors.secondary)
                }
            }
        }
        // The weighted spacer pushes the field group to the right edge.
        Spacer(Modifier.weight(1f))
        Row(
            Modifier.padding(top = if (shift > 0.dp) shift else 0.dp).shrinkToFit(0.8f).height(32.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When the mix is hidden, a spacer as wide as two 42dp fields plus 16dp keeps the
            // pressure field in the same column as rows that show the mix.
            if (showMix) DigitPair(g.o2, g.he, "O₂", "He", fieldW = 42.dp, onO2 = { planTankO2(planTank, it, onChange) }, onHe = { planTankHe(planTank, it, onChange) })
            else Spacer(Modifier.width(42.dp * 2 + 16.dp))
            Spacer(Modifier.width(8.dp))
            // 起始压力按显示单位取整;范围取填充压力上下限换算后向内取整,psi 时字段加宽
            val pr = ceil(u.pressure.display(InputRange.fillPressure.start.toDouble()))..floor(u.pressure.display(InputRange.fillPressure.endInclusive.toDouble()))
            // The shown value is the stored pressure converted and rounded to a whole unit. The
            // entered display value goes back to the helper together with the unit.
            LiveNumberField(Math.round(u.pressure.display(planTank.startPressure)).toDouble(), { d -> planTankPressure(planTank, u.pressure, d, onChange) }, decimals = 0, range = pr, width = if (u.pressure == PressureUnit.psi) 56.dp else 48.dp, textAlign = TextAlign.Center)
            Text(u.pressure.symbol, Modifier.padding(start = 4.dp), color = AppColors.secondary, fontSize = 14.sp, softWrap = false, maxLines = 1)
        }
    }
}

/*
 * Builds the bailout part of the plan editor and works out which bailout gas the plan would use at
 * its deepest level. BailoutSection reads the draft plan from PlanEditorModel and the machine
 * library and settings from AppState. Every edit goes through model.edit on a copy of the draft,
 * and gas and tank choices are handed to the onPick callback with a PickerTarget and a tank id.
 * bottomBailoutGas builds planner settings for the draft and passes the effective bailout tanks to
 * DecoGas.bailoutChoice.
 */
@Composable
private fun BailoutSection(state: AppState, model: PlanEditorModel, onPick: (PickerTarget, String?) -> Unit) {
    val settings = state.settings
    val library = state.library
    // The draft is read once per composition. The edit lambdas below work on the model's current
    // draft, so the bailoutTanks they read there is the model's current list, not this captured
    // value.
    val draft = model.draft
    // Library machines usable as bailout, other than the plan's own machine
    val machines = library.machines.filter {
        it.id != draft.machine?.id && it.canBeBailout
    }
    // The OC/CC choice also appears when a machine is already chosen but no candidates remain, so
    // that choice can still be switched back to OC.
    val hasBailout = machines.isNotEmpty() || draft.bailoutMachine != null
    FormSection(
        loc("逃生"),
        when {
            draft.usesCCBailout -> loc("只对本计划有效，不会改动 Profile。逃生到这台机器时按机器的设定点和这里的稀释气计算。")
            draft.diluentCanBeBailout -> loc("稀释气瓶大于 3 L 时可作 OC 逃生气体；打开后按本计划压力计入逃生气体计算。")
            else -> null
        },
    ) {
        if (hasBailout) {
            row {
                BailoutSegmentedSection(draft, model, machines).Content()
            }
        }
        val ccProfile = draft.bailoutMachine
        // This branch shows the machine menu, its setpoints, the library warning, its diluent and
        // its oxygen. The else branch shows the open-circuit tank list, the add button and the
        // diluent switch instead.
        if (draft.usesCCBailout && ccProfile != null) {
            row {
                BailoutMachineMenu(settings, library, ccProfile, model, draft).Content()
            }
            row {
                SetpointLine(settings, ccProfile)
            }
            // The chosen machine must still be marked as bailout-capable in the library
            if (library.machines.firstOrNull { it.id == ccProfile.id }?.canBeBailout != true) {
                row {
                    Text(loc("这台机器在资料库中未标记为可作逃生。"), color = Color.Red, fontSize = 12.sp)
                }
            }
            val diluent = draft.bailoutDiluent
            if (diluent != null) {
                row {
                    BailoutDiluentColumn(diluent, model, settings, onPick).Content()
                }
            }
            if (ccProfile.kind == ProfileKind.cc) {
                row {
                    BailoutOxygenContent(model, draft, settings, onPick)
                }
            }
        } else {
            row {
                BailoutTanksContent(state, draft, model, settings, onPick)
            }
            row {
                // The row is disabled whenever canAddBailoutTank is false, and the grey note
                // below tells the user why.
                AddBailoutTankButton(draft, onPick)
            }
            if (!draft.canAddBailoutTank) {
                row {
                    Text(
                        loc("当前无法再添加逃生气瓶。"),
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                }
            }
            if (draft.diluentCanBeBailout) {
                row {
                    DiluentAsBailoutToggle(draft, model)
                }
            }
        }
    }
}

// Bailout gas chosen at the plan's deepest level, using the machine's clamped bailout ppO2 limit
fun bottomBailoutGas(state: AppState, draft: SavedPlan): Gas? {
    val params = state.library.params(draft)
    val (bottomSettings, _) = PlanCalculator.settings(draft, params, state.settings.planner)
    // If the plan has no levels, the deepest depth falls back to 0.0 and the gas is chosen for the
    // surface. With levels at 40 and 60, the depth is 60.
    val deepest = draft.levels.maxOfOrNull { it.depth } ?: 0.0
    val environment = bottomSettings.environment.copy()
    // modifiedSettings receives its own copy of the environment, while bailoutChoice is given
    // bottomSettings.environment itself.
    val modifiedSettings = bottomSettings.copy(environment = environment).apply {
        // The limit replaces the deco ppO2 limit. The same value then builds each tank's decoGas,
        // so the tanks and the settings use one ceiling.
        maxPPO2Deco = params.clampedValues().bailoutMaxPPO2
    }
    // bailoutChoice returns a nullable pair. Only the gas of its first element is returned, and
    // the result is null when no choice is made.
    return DecoGas.bailoutChoice(
        gases = draft.effectiveBailoutTanks.map { it.decoGas(modifiedSettings.maxPPO2Deco) },
        atDepth = deepest,
        env = bottomSettings.environment,
        minPPO2 = bottomSettings.minPPO2,
        constraints = modifiedSettings,
    )?.first?.gas
}
