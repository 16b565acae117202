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

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.Gas
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PlanCalculator
import com.rendavan.divekit.PlanChain
import com.rendavan.divekit.PlanCircuit
import com.rendavan.divekit.PlanTank
import com.rendavan.divekit.ProfileKind
import com.rendavan.divekit.diveJson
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
    val capped = linked == null && PlanChain.index(draft, preview) >= 4
    /** Gradient factors must be valid for both the bottom gas and the bailout. */
    val postureProfile = store.params(draft)
    // The gradient-factor source is built from the draft together with the parameters the library
    // returns for it.
    val gf = PlanCalculator.gfSource(draft, postureProfile)
    // With no bottom gas chosen, air is checked instead; the save button stays disabled unless
    // both values pass gfValid.
    val standard = InputRange.gfValid(gf.gf(draft.bottomGas ?: Gas.air)) && InputRange.gfValid(gf.gfBailout)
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
            val lastId = app.prefs.getString("lastPlanMachine", null)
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
        { navigateBack(nav, model, store, settings, app) },
        actions = {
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
        bottomBar = {
            Button(
                onClick = { autoSave(model, store, settings, app) },
                enabled = standard
            ) {
                Text(loc("保存"))
            }
        }
    ) {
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
        // The raw text goes to createInterval along with preview, so the new dive can continue
        // from the unsaved draft.
        TextPromptDialog(title = loc("下一次潜水"), message = loc("水面间隔（小时，0.1–48）"), initial = "1", placeholder = loc("小时"), keyboard = KeyboardType.Decimal, confirm = loc("创建"), onConfirm = { given -> createInterval(model, preview, store, nav, app, settings, given) }, onDismiss = { intervalShown = false })
    }
    if (copyShown) {
        // The suggested copy name is based on the draft's name, or on defaultName when the draft's
        // name is blank.
        CopyNameDialog(title = loc("复制计划"), default = defaultCopyName(if (draft.name.isNotBlank()) draft.name else defaultName(model, settings)), onConfirm = { given -> createCopy(model, store, nav, app, settings, given) }, onDismiss = { copyShown = false })
    }
}
