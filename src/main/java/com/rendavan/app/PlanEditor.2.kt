/*
 * Helpers behind the plan editor screen that turn its draft into stored plans and route tank
 * choices back into it. Saving deep-copies the draft through JSON, names a blank copy with a depth
 * · time · gas summary, stores it and remembers the bottom tank and rebreather machine. The
 * model's lastSaved snapshot lets auto-save skip unchanged drafts. The following-plan and save-as
 * flows persist the current draft first, store a new plan, pop this screen and reopen the editor
 * on the new plan.
 */
package com.rendavan.app

import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PlanChain
import com.rendavan.divekit.PlanCircuit
import com.rendavan.divekit.PlanTank
import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.Tank
import com.rendavan.divekit.diveJson
import com.rendavan.divekit.newId
import com.rendavan.divekit.nowMillis
import kotlinx.serialization.encodeToString

// The plan name defaults to a summary (depth · time · gas) while it is left blank.
private fun planEditorDefaultName(model: PlanEditorModel, settings: AppSettings): String {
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
        item.machine?.let { state.prefs.edit().putString("lastPlanMachine", it.id).apply() }
    }
    store.upsert(item)
    // This snapshot is the draft, not the renamed copy. The next comparison in planEditorAutoSave
    // therefore sees no change from the default name.
    model.lastSaved = model.draft
}

/** Persist when the draft changed since the last save, or, when forced, when it isn't stored yet. */
private fun planEditorAutoSave(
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

internal fun planEditorOpenPicker(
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
        Tank(name = "", o2 = 100.0, notes = "", volume = 3.0, workingPressure = 200.0)
    } else {
        Tank(name = "", o2 = 21.0, notes = "", volume = 12.0, workingPressure = 232.0)
    }
    // Oxygen targets only offer (near) pure oxygen tanks.
    router.pickTank(
        target.title,
        if (isOxygen) { t: Tank -> t.o2 >= 99.5 } else { _: Tank -> true },
        planEditorCurrentTankId(plan, target, replaceTankId),
        template,
    ) { t -> planEditorPick(model, state, t, target, replaceTankId) }
}

// --- leaving the editor ---

private fun planEditorSaveAndClose(
    nav: Nav,
    model: PlanEditorModel,
    store: LibraryStore,
    settings: AppSettings,
    state: AppState,
) {
    // This call is not forced, so an unchanged, never-stored draft is not written on close.
    planEditorAutoSave(model, store, settings, state)
    nav.pop()
}

// --- following plan ---

private fun planEditorAddFollowingPlan(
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

private fun planEditorSaveAsNewPlan(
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
    store.storesetPlans(list)
    nav.pop()
    openPlanEditor(state, copy)
}
