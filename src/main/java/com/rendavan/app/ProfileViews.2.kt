/*
 * Compose screens that list and edit dive planning profiles and CCR machines, both held as
 * DiveProfile values in the shared library. The two list screens read the library and router from
 * LocalApp. A tap pushes ProfileEditorView onto the router's sheet stack, and the row chosen for
 * deletion waits in local state until the confirm dialog handles it. The editor works on a deep
 * copy made by a diveJson round trip, and each edit copies the draft again. Comparing the draft
 * with pristine decides whether back must pass the discard guard. Brand and model picks for
 * machines go through pickBrand and pickModel, which rename the machine only while nameFollows
 * says the name is still a catalog default.
 */
package com.rendavan.app

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rendavan.divekit.CCRBrand
import com.rendavan.divekit.CCRModel
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.ProfileKind
import com.rendavan.divekit.ProfileLibrary
import com.rendavan.divekit.Tank
import com.rendavan.divekit.TankIconKind
import com.rendavan.divekit.applyModel
import com.rendavan.divekit.diveJson
import com.rendavan.divekit.format
import com.rendavan.divekit.isManualCCR

import kotlinx.serialization.encodeToString

/** Bottom setpoint, switch depth and deco setpoint of a CC machine in one line. */
fun setpointSummary(m: DiveProfile, app: AppSettings): String =
    locf(
        "底部 SP %@ · %@ 以上减压 SP %@",
        format("%.2f", m.highSetpoint),
        app.depth(m.effectiveDecoSetpointDepth),
        format("%.2f", m.effectiveDecoSetpoint),
    )

// — Lists ———————————————————

/** Profile list; long-press a row to delete it. */
@Composable
fun ProfileListView() {
    // The library, router and settings all come from the LocalApp composition local, so both list
    // screens see the same library instance as the editor.
    val state = LocalApp.current
    val library = state.library
    val router = state.router
    // Holds the profile awaiting delete confirmation; null means no dialog is shown.
    var deleting by remember { mutableStateOf<DiveProfile?>(null) }

    // The + action builds a fresh OC profile that is not in the library until the editor saves it,
    // so its editor hides the duplicate button.
    AppScreen(
        title = loc("Profile"),
        leading = { BackButton() },
        trailing = {
            IconButton(onClick = {
                val m = DiveProfile(name = loc("新 Profile"), kind = ProfileKind.oc)
                router.sheets.push { ProfileEditorView(m) { router.sheets.pop() } }
            }) { Icon(Icons.Filled.Add, contentDescription = null) }
            SettingsButton { openPlannerSettings(router) }
        },
    ) {
        // The footer text depends on the count: with exactly one profile it says at least one must
        // be kept, otherwise it gives the long-press hint.
        FormSection(footer = loc(
            if (library.profiles.size == 1) "至少保留一个 Profile。" else "长按删除。"
        )) {
            for (p in library.profiles) {
                row {
                    // A long press only marks the row for deletion. A tap pushes an editor for
                    // this profile, and the editor's back callback pops the sheet.
                    ProfileRow(state.settings, p, onLongClick = { deleting = p }) {
                        router.sheets.push { ProfileEditorView(p) { router.sheets.pop() } }
                    }
                }
            }
        }
    }

    // The dialog stays on screen while deleting is non-null. Confirming calls deleteProfile by id,
    // and only onDismiss resets deleting to null.
    deleting?.let { m ->
        ConfirmDialog(
            title = loc("删除 Profile？"),
            message = loc(m.name),
            confirmLabel = loc("删除"),
            onConfirm = { library.deleteProfile(m.id) },
            onDismiss = { deleting = null },
        )
    }
}

/** CCR machine list; long-press a row to delete it. */
@Composable
fun MachineListView() {
    val state = LocalApp.current
    val library = state.library
    val router = state.router
    var deleting by remember { mutableStateOf<DiveProfile?>(null) }

    AppScreen(
        title = loc("循环呼吸器"),
        leading = { BackButton() },
        trailing = {
            IconButton(onClick = {
                router.sheets.push { NewMachineSheet(onClose = { router.sheets.pop() }) }
            }) { Icon(Icons.Filled.Add, contentDescription = null) }
            SettingsButton { openPlannerSettings(router) }
        },
    ) {
        // Only the machine list has an empty state; the profile list always renders its section.
        if (library.machines.isEmpty()) {
            EmptyState(loc("还没有机器"), loc("点右上角 + 新建 CCR 机器。"))
        } else {
            FormSection(footer = loc("长按删除。")) {
                for (m in library.machines) {
                    row {
                        // Machines reuse ProfileRow and ProfileEditorView, and the isMachine
                        // checks inside them switch to the machine layout.
                        ProfileRow(state.settings, m, onLongClick = { deleting = m }) {
                            router.sheets.push { ProfileEditorView(m) { router.sheets.pop() } }
                        }
                    }
                }
            }
        }
    }

    deleting?.let { m ->
        ConfirmDialog(
            title = loc("删除机器？"),
            message = m.name,
            confirmLabel = loc("删除"),
            onConfirm = { library.deleteMachine(m.id) },
            onDismiss = { deleting = null },
        )
    }
}

/** One library row: the name, for a machine its brand badge, model line
 *  and chips, and a one-line summary of the planning parameters. */
@Composable
fun ProfileRow(app: AppSettings, p: DiveProfile, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    val ccrCatalog = LocalApp.current.ccrCatalog
    // The subtitle is chosen by kind. OC shows the three GF labels and bottom RMV, CC shows the
    // diluent (or a not-chosen placeholder) plus setpointSummary, and SC shows the supply gas.
    val subtitle = when (p.kind) {
        ProfileKind.oc -> {
            "GF ${p.gfAir.label} · ${p.gfNormoxic.label}" +
                " · ${p.gfHypoxic.label} · RMV ${app.rmv(p.rmvBottom)}"
        }
        ProfileKind.cc -> locf("稀释气 %@", p.diluent?.gasLabel ?: loc("未选")) +
            " · ${setpointSummary(p, app)}"
        ProfileKind.sc -> locf("供气 %@", p.supply?.gasLabel ?: loc("未选"))
    }
    // Passing a null onLongClick to combinedClickable leaves the row with a tap action only.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Machines show their brand badge ahead of the text.
        if (p.isMachine) {
            CCRBrandBadge(ccrCatalog.brand(p.ccrBrandID), logoSize = 40.dp)
            Spacer(Modifier.width(12.dp))
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            Text(loc(p.name), fontWeight = FontWeight.SemiBold)
            if (p.isMachine) {
                // Machine model line (brand · model), then the chips.
                val brand = ccrCatalog.brand(p.ccrBrandID)
                // The model is looked up independently of the brand, but the model line below is
                // drawn only when a brand is found.
                val model = ccrCatalog.model(p.ccrModelID)
                brand?.let {
                    // With both brand and model the line reads "brand · model"; with only a brand
                    // it is the brand name alone.
                    val text = if (model != null) "${it.name} · ${model.model}" else it.name
                    Text(
                        text,
                        color = AppColors.secondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
                // Chips appear if either type or mount is set. The status comes from the catalog
                // model and is null when no model is found.
                if (p.ccrType != null || p.ccrMount != null) {
                    CCRChips(p.ccrType, p.ccrMount, model?.status)
                }
            }
            Text(
                subtitle,
                color = AppColors.secondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// — Editor ————————————————————————————

/** Editor for a profile or machine; [initial] is copied and all edits apply to the copy. */
@Composable
fun ProfileEditorView(initial: DiveProfile, onBack: () -> Unit) {
    val state = LocalApp.current
    val settings = state.settings
    val library = state.library
    val router = state.router
    // The draft is a deep copy made by encoding and decoding through diveJson, so edits never
    // touch the object held by the library. remember has no key, so a different initial passed on
    // recomposition is ignored.
    var draft by remember {
        mutableStateOf(diveJson.decodeFromString<DiveProfile>(diveJson.encodeToString(initial)))
    }
    // pristine starts as the library's object. It is compared with draft to compute modified, and
    // it is replaced only after a duplicate.
    var pristine by remember { mutableStateOf(initial) }
    var duplicating by remember { mutableStateOf(false) }

    // Applies [change] to a fresh copy so the state sees a new value.
    fun edit(change: (DiveProfile) -> Unit) {
        // Each edit copies the current draft, lets change mutate the copy, then assigns that new
        // instance. The state is written with a fresh object rather than one mutated in place.
        val updated = diveJson.decodeFromString<DiveProfile>(diveJson.encodeToString(draft))
        change(updated)
        draft = updated
    }

    val ccrCatalog = state.ccrCatalog
    // A machine without a model whose name is just its brand name has no name of its own.
    val name = draft.name.trim()
    // Example: a machine of brand "Foo" with no model, named " foo ", trims to "foo" and matches
    // the brand ignoring case, so it has no own name. Once a model is set, the brand name alone
    // counts as an own name.
    val hasOwnName = name.isNotEmpty()
        && !(draft.isMachine && draft.ccrModelID == null
            && ccrCatalog.brand(draft.ccrBrandID)?.let { name.equals(it.name.trim(), ignoreCase = true) } == true)
    // Valid needs an own name and, by kind, GFs in range (OC) or a diluent and oxygen (CC).
    val isValid = hasOwnName && when (draft.kind) {
        // OC needs all four GFs, including bailout, to pass InputRange.gfValid. CC needs both
        // gases picked. SC is never valid, so its save button stays disabled.
        ProfileKind.oc -> listOf(draft.gfAir, draft.gfNormoxic, draft.gfHypoxic, draft.gfBailout).all { InputRange.gfValid(it) }
        ProfileKind.cc -> draft.diluent != null && draft.oxygen != null
        ProfileKind.sc -> false
    }

    // Any difference from pristine counts as unsaved, and that flag is what DiscardGuard receives.
    val modified = draft != pristine
    // Duplicating needs the draft to already be in its library — profiles or machines.
    val canDuplicate = (if (draft.isMachine) library.machines else library.profiles)
        .any { it.id == draft.id }

    // Back goes through the discard guard while there are unsaved changes.
    val back = DiscardGuard(modified, onBack)

    // An empty name falls back to the generic title; the user's name itself is also passed through
    // loc.
    val title = loc(if (draft.name.isEmpty()) "Profile" else draft.name)

    // The check button upserts clampedValues() of the draft and calls onBack directly, bypassing
    // the discard guard. It is disabled while isValid is false.
    AppScreen(
        title = title,
        onBack = back,
        trailing = {
            if (canDuplicate) {
                // Shown only when canDuplicate found the draft's id in its library list, so
                // unsaved new entries cannot be copied.
                IconButton(onClick = { duplicating = true }) { Icon(Icons.Filled.Add, contentDescription = null) }
            }
            IconButton(onClick = { library.upsert(draft.clampedValues()); onBack() }, enabled = isValid) {
                Icon(Icons.Filled.Check, contentDescription = null)
            }
        },
    ) {
        if (draft.isMachine) {
            // MachineSection hands back complete new DiveProfile copies from pickBrand/pickModel,
            // so they replace the draft directly instead of going through edit.
            MachineSection(draft, hasOwnName) { draft = it }
        } else {
            FormSection(loc("名称")) { row { NameRow(draft, ::edit) } }
        }

        // Only OC kind shows the GF, bailout, RMV, reserve, ppO₂, water and rate sections; every
        // other kind gets the machine gas and setpoint sections.
        if (draft.kind == ProfileKind.oc) {
            FormSection(
                header = loc("梯度因子"),
                footer = loc(
                    "按底部气体 / 稀释气类别选择 GF。OC 和 CC 计划都用这里的 GF，" +
                        "逃生用下面的逃生 GF。"
                ),
            ) {
                row { OcGfRow1(draft, ::edit) }
                row { OcGfRow2(draft, ::edit) }
                row { OcGfRow3(draft, ::edit) }
            }

            FormSection(
                header = loc("逃生设置"),
                footer = loc("CC 计划的逃生计算和逃生演练使用：逃生 GF 用于逃生上升，逃生 ppO₂ 上限决定 OC 逃生气体的选择、换气深度和 ppO₂ 警告。"),
            ) {
                row { BailoutRow1(draft, ::edit) }
                row { BailoutRow2(draft, ::edit) }
            }

            FormSection(loc("呼吸量 (RMV)")) {
                row { RMVRow1(settings, draft, ::edit) }
                row { RMVRow2(settings, draft, ::edit) }
            }

            // Buddy reserve: a toggle, plus its setting row while it is on.
            FormSection(
                footer = loc(
                    "OC 计划：底部气体加上潜伴从底部上升到第一个减压站（免减压时到水面）的用气，作为「潜伴预留」。"
                ),
            ) {
                row { BuddyReserveRow(draft, ::edit) }
                // The extra reserve row appears only while the buddyReserve toggle is on; turning
                // it off hides the row but leaves its stored value in the draft.
                if (draft.buddyReserve) {
                    row { BuddyReserveExtraRow(settings, draft, ::edit) }
                }
            }

            FormSection(loc("ppO₂ 范围")) {
                row { PPO2Row1(draft, ::edit) }
                row { PPO2Row2(draft, ::edit) }
                row { PPO2Row3(draft, ::edit) }
            }

            FormSection(loc("水体")) {
                row { WaterRow(draft, ::edit) }
            }

            FormSection(
                header = loc("速率与最后一站"),
                footer = loc("Profile 只包含计划参数，不包含气瓶；OC 和 CC 计划都可以使用。气瓶在计划中从气瓶库选择。"),
            ) {
                row { RateRow1(settings, draft, ::edit) }
                row { RateRow2(settings, draft, ::edit) }
                row { RateRow3(settings, draft, ::edit) }
                row { RateRow4(settings, draft, ::edit) }
            }
        } else {
            // Machine gases: diluent and oxygen; the diluent's extra row only once one is picked.
            FormSection(
                header = loc("机器气瓶"),
                footer = loc("一台 CC 机器 = 一个稀释气瓶 + 一个氧气瓶，不含逃生气体和其他气体（逃生气体在计划中选择）。打开「可用作逃生」后，计划里可以选它做 CC 逃生。"),
            ) {
                row {
                    MachineTankRow(settings, loc("稀释气"), draft.diluent) {
                        // The picked tank is stored through edit, so the draft gets a new instance
                        // holding the tank as its diluent.
                        router.sheets.push { TankLibraryPicker(onPick = { t -> edit { it.diluent = t } }) }
                    }
                }
                // DiluentRow receives the non-null diluent, so it only renders once a tank has
                // been picked.
                draft.diluent?.let { d -> row { DiluentRow(d, ::edit) } }
                row {
                    MachineTankRow(settings, loc("氧气"), draft.oxygen) {
                        router.sheets.push { TankLibraryPicker(onPick = { t -> edit { it.oxygen = t } }) }
                    }
                }
                row { MachineSetpointRow(draft, ::edit) }
            }

            // Manual machines show a target ppO₂ instead of setpoints.
            FormSection(
                header = loc(if (isManualCCR(draft)) "目标 ppO₂（手动维持）" else "设定点"),
                footer = loc(
                    "下潜和底部用底部 SP；上升到切换深度起用减压 SP，直到水面" +
                        "（SP 0.5–2.0，不超过环境压力）。计划里不能再改 SP，一律用机器的设置。"
                ),
            ) {
                // The same three setpoint rows serve both headers; only the header text changes
                // with isManualCCR.
                row { SetpointRow1(draft, ::edit) }
                row { SetpointRow2(draft, ::edit) }
                row { SetpointRow3(settings, draft, ::edit) }
            }

            // Note only, no rows.
            FormSection(footer = loc("GF 来自计划所选的 Profile（逃生用 Profile 的逃生 GF）；设定点保存在机器里。")) {
            }
        }
    }

    if (duplicating) {
        // Saves the draft, then copies it under the entered name and goes on editing the copy.
        CopyNameDialog(
            title = loc(if (draft.isMachine) "复制 CCR" else "复制 Profile"),
            initialName = defaultCopyName(draft.name),
            onConfirm = { name ->
                library.upsert(draft.clampedValues())
                val source = if (draft.isMachine) library.machines else library.profiles
                val (updated, copy) = ProfileLibrary.duplicating(draft.id, source) { name }
                if (copy != null) {
                    // Writes the updated list back to whichever list the source came from. If
                    // duplicating returns no copy, nothing is stored and the editor keeps the
                    // original draft.
                    if (draft.isMachine) library.storesetMachines(updated) else library.storesetProfiles(updated)
                    // The copy becomes both the draft and the saved state.
                    draft = diveJson.decodeFromString<DiveProfile>(diveJson.encodeToString(copy))
                    // Setting pristine to the copy makes modified false right after duplicating.
                    // The draft is a separate JSON copy, so later edits do not touch the copy
                    // stored in the library.
                    pristine = copy
                }
            },
            onDismiss = { duplicating = false },
        )
    }
}

/** A machine gas row: title, tank icon and details once a tank is picked, else a pick hint. */
@Composable
private fun MachineTankRow(app: AppSettings, title: String, tank: Tank?, onClick: () -> Unit) {
    FormRow(onClick) {
        Text(title)
        if (tank != null) {
            Spacer(Modifier.width(10.dp))
            // The tank icon appears only after a tank is picked; its kind comes from
            // TankIconKind.ofAny.
            SideTankIcon(app, tank, TankIconKind.ofAny(tank), 84.dp)
        }
        Spacer(Modifier.weight(1f))
        // Example: pressure "200 bar" and note "Steel" give "200 bar · Steel"; an empty note is
        // filtered out, leaving just the pressure with no separator.
        if (tank != null) {
            Text(
                listOf(app.pressure(tank.workingPressure), app.tankNote(tank))
                    .filter { it.isNotEmpty() }
                    .joinToString(" · "),
                color = AppColors.secondary,
                fontSize = 12.sp,
                textAlign = TextAlign.End,
                maxLines = 2,
            )
        } else {
            Text(loc("从气瓶库选择"), color = AppColors.secondary)
        }
        DisclosureChevron()
    }
}

// — Machine section ———————————

@Composable
private fun MachineSection(profile: DiveProfile, hasOwnName: Boolean, onChange: (DiveProfile) -> Unit) {
    val state = LocalApp.current
    val catalog = state.ccrCatalog
    val sheets = state.router.sheets
    val brand = catalog.brand(profile.ccrBrandID)
    val model = catalog.model(profile.ccrModelID)

    FormSection(
        header = loc("品牌与型号"),
        footer = loc("选型号会填入类型、佩戴方式、默认设定点和气瓶容积，之后都可以修改。"),
    ) {
        row { CCRBrandRow(sheets, brand, profile, catalog, onChange) }
        // The model row appears only after a brand is picked, since pickModel needs a non-null
        // brand.
        if (brand != null) row { CCRModelRow(sheets, brand, model, profile, catalog, onChange) }
        row { CCRTypeRow(profile, onChange) }
        // The default-name hint row appears only while the editor's hasOwnName check fails.
        if (!hasOwnName) row { CCRDefaultNameRow() }
        row { CCRSetpointRow(profile, onChange) }
        row { CCRMountRow(profile, onChange) }
    }
}

/** The name still sits on a catalog default? (blank, `CCR`, a
 *  `品牌 型号` title, or the bare brand name) — i.e. the next catalog
 *  pick may re-derive it without clobbering the user's own name. */
private fun nameFollows(profile: DiveProfile, catalog: CCRCatalogStore, brand: CCRBrand?): Boolean {
    // The name is trimmed before comparing, so "Foo " as written by pickBrand still equals the
    // brand name "Foo" and keeps following. The title is computed from the profile's current ids,
    // so callers must check before changing them.
    val entered = profile.name.trim()
    return entered.isEmpty() || entered == "CCR"
        || entered == catalog.title(profile.ccrBrandID, profile.ccrModelID) || entered == brand?.name
}

/** A brand pick (`null` clears it) drops the model; picking the current brand does nothing. */
private fun pickBrand(
    profile: DiveProfile,
    onChange: (DiveProfile) -> Unit,
    catalog: CCRCatalogStore,
    brand: CCRBrand?,
    newBrand: CCRBrand?,
) {
    // Picking the current brand again returns early. Clearing the brand when none is set does the
    // same, since both ids are null.
    if (newBrand?.id == profile.ccrBrandID) return
    // A name that still follows the catalog takes the new brand's name.
    val follow = nameFollows(profile, catalog, brand)
    val updated = diveJson.decodeFromString<DiveProfile>(diveJson.encodeToString(profile))
    updated.ccrBrandID = newBrand?.id; updated.ccrModelID = null
    // A following name becomes the brand name plus a trailing space, or empty when the brand is
    // cleared.
    if (follow) updated.name = newBrand?.name?.let { "$it " } ?: ""
    onChange(updated)
}

/** A model pick (`null` keeps just the brand) fills in the catalog defaults;
 *  a name that still follows the catalog takes the model's name. */
private fun pickModel(
    onChange: (DiveProfile) -> Unit,
    profile: DiveProfile,
    catalog: CCRCatalogStore,
    brand: CCRBrand?,
    model: CCRModel?,
    newBrand: CCRBrand,
) {
    // follow is checked before any field changes, using the brand and ids the profile had when the
    // pick began.
    val follow = nameFollows(profile, catalog, brand)
    // A null model keeps only the brand, clears the model id and renames a following name to the
    // brand name plus a space, just as pickBrand does.
    if (model == null) {
        val updated = diveJson.decodeFromString<DiveProfile>(diveJson.encodeToString(profile))
        updated.ccrBrandID = newBrand.id; updated.ccrModelID = null
        if (follow) updated.name = newBrand.name + " "
        onChange(updated); return
    }
    val updated = diveJson.decodeFromString<DiveProfile>(diveJson.encodeToString(profile))
    // applyModel receives the localized oxygen and diluent labels together with the copy and the
    // model.
    applyModel(updated, model, loc("氧气"), loc("稀释气"))
    // A following name takes the catalog's display name for the model, which nameFollows still
    // treats as a default if its text equals the title for the new ids.
    if (follow) updated.name = catalog.all.displayName(model)
    onChange(updated)
}
