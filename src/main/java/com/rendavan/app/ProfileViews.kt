/*
 * Holds small composable lambdas for profile screens: glyph labels, a close label, and a weighted
 * spacer that fills a form row. Storing them as private values lets one lambda be passed to any
 * matching content slot.
 */
package com.rendavan.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.rendavan.divekit.CCRMount
import com.rendavan.divekit.CCRStatus
import com.rendavan.divekit.CCRType
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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

private val chevronLabel: @Composable () -> Unit = { Text("⌄") }

private val closeLabel: @Composable () -> Unit = { Text(loc("关闭")) }

/**
 * The white glyph is drawn at 70% opacity; the info mark below uses 58% and is semibold.
 */
private val copyrightMark: @Composable () -> Unit = { Text("©", color = Color.White.copy(alpha = 0.7f), fontSize = 28.sp) }

private val infoMark: @Composable () -> Unit = { Text("ⓘ", color = Color.White.copy(alpha = 0.58f), fontSize = 26.sp, fontWeight = FontWeight.SemiBold) }

/**
 * This lambda has a RowScope receiver because Modifier.weight is only reachable in a row; weight
 * 1f takes the row's leftover width, and the spacer is 46 dp tall.
 */
private val rowSpacer: @Composable RowScope.() -> Unit = {
        Spacer(Modifier.weight(1f).height(46.dp))
    }

// Unlabelled form row that only holds the spacer content.
private val spacerRow: @Composable () -> Unit = { FormRow(content = rowSpacer) }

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
/** Bottom setpoint, switch depth and deco setpoint of a CC machine in one line. */
fun setpointSummary(m: DiveProfile, app: AppSettings): String =
    locf(
        "底部 SP %@ · %@ 以上减压 SP %@",
        format("%.2f", m.highSetpoint),
        app.depth(m.effectiveDecoSetpointDepth),
        format("%.2f", m.effectiveDecoSetpoint),
    )

/** The profile held by [state], as the editor rows read it. */
fun readProfile(state: MutableState<DiveProfile>): DiveProfile = state.value

/** Applies [change] to a fresh copy of the profile in [state] and writes the copy back. */
fun editProfile(state: MutableState<DiveProfile>, change: (DiveProfile) -> Unit) {
    val updated = diveJson.decodeFromString<DiveProfile>(diveJson.encodeToString(state.value))
    change(updated)
    state.value = updated
}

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
            confirm = loc("删除"),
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
                router.sheets.push { MachineListNewBrandSheet(router) }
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
            confirm = loc("删除"),
            onConfirm = { library.deleteMachine(m.id) },
            onDismiss = { deleting = null },
        )
    }
}

/** One library row: the name, for a machine its brand badge, model line
 *  and chips, and a one-line summary of the planning parameters. */
@OptIn(ExperimentalFoundationApi::class)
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
    val draftState = remember {
        mutableStateOf(diveJson.decodeFromString<DiveProfile>(diveJson.encodeToString(initial)))
    }
    var draft by draftState
    // pristine starts as the library's object. It is compared with draft to compute modified, and
    // it is replaced only after a duplicate.
    var pristine by remember { mutableStateOf(initial) }
    var duplicating by remember { mutableStateOf(false) }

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
            // so they replace the draft directly instead of going through editProfile.
            MachineSection(draft, hasOwnName) { draft = it }
        }
        FormSection(loc("名称")) { row { NameFieldContent(draftState)() } }

        // Only OC kind shows the GF, bailout, RMV, reserve, ppO₂, water and rate sections; every
        // other kind gets the machine gas and setpoint sections.
        if (draft.kind == ProfileKind.oc) {
            FormSection(
                title = loc("梯度因子"),
                footer = loc(
                    "按底部气体 / 稀释气类别选择 GF。OC 和 CC 计划都用这里的 GF，" +
                        "逃生用下面的逃生 GF。"
                ),
            ) {
                row { GfAirRowContent(draftState)() }
                row { GfNormoxicRowContent(draftState)() }
                row { GfHypoxicRowContent(draftState)() }
            }

            FormSection(
                title = loc("逃生设置"),
                footer = loc("CC 计划的逃生计算和逃生演练使用：逃生 GF 用于逃生上升，逃生 ppO₂ 上限决定 OC 逃生气体的选择、换气深度和 ppO₂ 警告。"),
            ) {
                row { GfBailoutContent(draftState)() }
                row { BailoutMaxPpo2Content(draftState)() }
            }

            FormSection(loc("呼吸量 (RMV)")) {
                row { RmvBottomContent(settings, draftState)() }
                row { RmvDecoContent(settings, draftState)() }
            }

            // Buddy reserve: a toggle, plus its setting row while it is on.
            FormSection(
                footer = loc(
                    "OC 计划：底部气体加上潜伴从底部上升到第一个减压站（免减压时到水面）的用气，作为「潜伴预留」。"
                ),
            ) {
                row { BuddyReserveContent(draftState)() }
                // The extra reserve row appears only while the buddyReserve toggle is on; turning
                // it off hides the row but leaves its stored value in the draft.
                if (draft.buddyReserve) {
                    row { BuddyRmvContent(settings, draftState)() }
                }
            }

            FormSection(loc("ppO₂ 范围")) {
                row { MaxPpo2BottomContent(draftState)() }
                row { PPO2MaxRowContent(draftState) }
                row { MinPpo2Content(draftState)() }
            }

            FormSection(loc("水体")) {
                row { SegmentedRowContent(draftState) }
            }

            FormSection(
                title = loc("速率与最后一站"),
                footer = loc("Profile 只包含计划参数，不包含气瓶；OC 和 CC 计划都可以使用。气瓶在计划中从气瓶库选择。"),
            ) {
                row { DescentRowContent(settings, draftState) }
                row { AscentRowContent(settings, draftState) }
                row { DecoAscentRowContent(settings, draftState) }
                row { LastStopPickerContent(settings, draftState) }
            }
        } else {
            // Machine gases: diluent and oxygen; the diluent's extra row only once one is picked.
            FormSection(
                title = loc("机器气瓶"),
                footer = loc("一台 CC 机器 = 一个稀释气瓶 + 一个氧气瓶，不含逃生气体和其他气体（逃生气体在计划中选择）。打开「可用作逃生」后，计划里可以选它做 CC 逃生。"),
            ) {
                // The picked tank is stored through editProfile, so the draft gets a new instance
                // holding the tank as its diluent.
                row { ProfileEditorDiluentRow(settings, router, draftState).Content() }
                // The mix row receives the non-null diluent, so it only renders once a tank has
                // been picked.
                draft.diluent?.let { d -> row { ProfileEditorDiluentMixRow(d, draftState).Content() } }
                row { ProfileEditorOxygenRow(settings, router, draftState).Content() }
                row { BailoutToggleContent(draftState)() }
            }

            // Manual machines show a target ppO₂ instead of setpoints.
            FormSection(
                title = loc(if (draft.isManualCCR()) "目标 ppO₂（手动维持）" else "设定点"),
                footer = loc(
                    "下潜和底部用底部 SP；上升到切换深度起用减压 SP，直到水面" +
                        "（SP 0.5–2.0，不超过环境压力）。计划里不能再改 SP，一律用机器的设置。"
                ),
            ) {
                // The same three setpoint rows serve both headers; only the header text changes
                // with isManualCCR.
                row { HighSetpointRowContent(draftState)() }
                row { DecoSetpointRowContent(draftState)() }
                row { DecoDepthPickerContent(settings, draftState)() }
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
            default = defaultCopyName(draft.name),
            onConfirm = { name ->
                library.upsert(draft.clampedValues())
                val source = if (draft.isMachine) library.machines else library.profiles
                val (updated, copy) = ProfileLibrary.duplicating(draft.id, source) { name }
                if (copy != null) {
                    // Writes the updated list back to whichever list the source came from. If
                    // duplicating returns no copy, nothing is stored and the editor keeps the
                    // original draft.
                    if (draft.isMachine) library.setMachines(updated) else library.setProfiles(updated)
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
fun MachineTankRow(app: AppSettings, title: String, tank: Tank?, onClick: () -> Unit) {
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
        title = loc("品牌与型号"),
        footer = loc("选型号会填入类型、佩戴方式、默认设定点和气瓶容积，之后都可以修改。"),
    ) {
        row { MachineBrandFormRow(sheets, brand, profile, catalog, onChange) }
        // The model row appears only after a brand is picked, since pickModel needs a non-null
        // brand.
        if (brand != null) row { MachineModelFormRow(sheets, brand, model, profile, catalog, onChange) }
        row { MachineSectionCcrTypePicker(profile, onChange).Content() }
        // The default-name hint row appears only while the editor's hasOwnName check fails.
        if (!hasOwnName) row { CCRDefaultNameRow() }
        row { CCRSetpointRow(profile, onChange) }
        row { MachineSectionCcrMountPicker(profile, onChange).Content() }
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
fun pickBrand(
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
    updated.applyModel(model, loc("氧气"), loc("稀释气"))
    // A following name takes the catalog's display name for the model, which nameFollows still
    // treats as a default if its text equals the title for the new ids.
    if (follow) updated.name = catalog.all.displayName(model)
    onChange(updated)
}

/** Model row of a machine: the model's name (custom when none); a tap opens the brand's models. */
@Composable
private fun MachineModelFormRow(
    sheets: Nav,
    brand: CCRBrand,
    model: CCRModel?,
    profile: DiveProfile,
    catalog: CCRCatalogStore,
    onChange: (DiveProfile) -> Unit,
) {
    FormRow(onClick = {
        sheets.push {
            CCRBrandModelPicker(brand.id, model?.id, { m -> pickModel(onChange, profile, catalog, brand, m, brand) }) { sheets.pop() }
        }
    }) {
        Column(Modifier.weight(1f)) {
            Caption(loc("型号"))
            Text(model?.model ?: loc("自定义"))
        }
        DisclosureChevron()
    }
}

/** Low setpoint; a catalog model fills it in. */
@Composable
private fun CCRSetpointRow(profile: DiveProfile, onChange: (DiveProfile) -> Unit) {
    PPO2Row(loc("低 SP"), profile.lowSetpoint, InputRange.setpoint) { v ->
        onChange(diveJson.decodeFromString<DiveProfile>(diveJson.encodeToString(profile)).also { it.lowSetpoint = v })
    }
}

/** Hint while the name is still only the brand's. */
@Composable
private fun CCRDefaultNameRow() {
    FormRow { Caption(loc("选一个型号，或在下面填写名称。")) }
}

// — CCR catalog pickers ———————————

/** Brand picker sheet: no brand, then every visible brand; a pick reports and closes. */
@Composable
fun CCRBrandPicker(selection: String?, onSelect: (CCRBrand?) -> Unit, onDone: () -> Unit) {
    val catalog = LocalApp.current.ccrCatalog.visible
    AppScreen(title = loc("品牌"), onBack = onDone) {
        FormSection {
            row { CCRBrandPickerNoBrandItem(selection, onSelect, onDone) }
            for (b in catalog.brands) row { CCRBrandPickerBrandItem(b, catalog, selection, onSelect, onDone) }
        }
    }
}

/** Model picker sheet of one brand: no model (brand only), then the brand's visible models. */
@Composable
fun CCRBrandModelPicker(brandID: String, selectedModelID: String?, onPick: (CCRModel?) -> Unit, onBack: () -> Unit) {
    val catalog = LocalApp.current.ccrCatalog.visible
    AppScreen(title = catalog.brand(brandID)?.name ?: loc("型号"), onBack = onBack) {
        FormSection {
            row { CCRBrandModelPickerModelItem(selectedModelID, onPick, onBack) }
            for (m in catalog.models(brandID)) row { ModelRow(m, m.id == selectedModelID) { onPick(m); onBack() } }
        }
    }
}

/** The no-model choice, checked while no model is set. */
@Composable
fun RowScope.CCRBrandModelPickerContent(selectedModelID: String?) {
    Text(loc("自定义"), Modifier.weight(1f))
    if (selectedModelID == null) Icon(Icons.Filled.Check, contentDescription = null, tint = AppColors.accent)
}

/** New machine, first step: no brand, or a brand that leads on to its models. */
@Composable
fun NewMachineBrandList(onPop: () -> Unit) {
    val state = LocalApp.current
    val catalog = state.ccrCatalog
    AppScreen(title = loc("品牌"), onBack = onPop) {
        FormSection {
            row { NewMachineUnlinkedBrandRow(catalog, state.router.sheets, ::openNewMachine) }
            for (b in catalog.visible.brands) {
                row { NewMachineBrandRow(b, catalog.visible, state.router.sheets, catalog, ::openNewMachine) }
            }
        }
    }
}

/** New machine, second step: the brand's models, or none (a custom model of this brand). */
@Composable
fun NewMachineModelList(brandID: String, onPick: (String?) -> Unit, onBack: () -> Unit) {
    val catalog = LocalApp.current.ccrCatalog.visible
    AppScreen(title = catalog.brand(brandID)?.name ?: loc("型号"), onBack = onBack) {
        FormSection {
            for (m in catalog.models(brandID)) row { NewMachineModelRow(m, onPick) }
            row { NewMachineCustomModelRow(onPick) }
        }
    }
}

/** Opens the editor on a new machine of the picked brand and model; leaving it pops [pops] sheets. */
fun openNewMachine(catalog: CCRCatalogStore, sheets: Nav, brandID: String?, modelID: String?, pops: Int) {
    var machine = DiveProfile.newMachine()
    catalog.brand(brandID)?.let { b -> pickModel({ machine = it }, machine, catalog, null, catalog.model(modelID), b) }
    sheets.push { ProfileEditorView(machine) { repeat(pops) { sheets.pop() } } }
}

// — CCR catalog rows ——————————————

/** Brand logo, or the brand's initials in a circle when no logo is bundled. */
@Composable
fun CCRBrandBadge(brand: CCRBrand?, logoSize: Dp) {
    val context = LocalContext.current
    val logo = brand?.let { context.resources.getIdentifier(it.assetName.replace('-', '_'), "drawable", context.packageName) } ?: 0
    if (logo != 0) {
        Image(painterResource(logo), brand?.name, Modifier.size(logoSize))
    } else {
        Box(Modifier.size(logoSize).background(AppColors.inputFill, CircleShape), contentAlignment = Alignment.Center) {
            Text(brand?.getInitials() ?: "CCR", color = AppColors.secondary, fontSize = (logoSize.value * 0.3f).sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** A small grey tag. */
@Composable
fun CCRChip(text: String) {
    Text(
        text,
        Modifier.padding(end = 4.dp).background(AppColors.inputFill, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
        color = AppColors.secondary,
        fontSize = 11.sp,
    )
}

/** Type, mount and (unless current) status tags of a machine. */
@Composable
fun CCRChips(type: CCRType?, mount: CCRMount?, status: CCRStatus?) {
    Row {
        type?.let { CCRChip(it.title) }
        mount?.let { CCRChip(it.localizedTitle) }
        if (status != null && status != CCRStatus.current) CCRChip(status.localizedTitle)
    }
}

/** A brand in a list: badge, name (or [title]), [subtitle], model count; checked when [selected]. */
@Composable
fun BrandRow(
    brand: CCRBrand?,
    modelCount: Int?,
    selected: Boolean = false,
    title: String? = null,
    subtitle: String? = null,
    isCustom: Boolean = false,
    onClick: () -> Unit,
) {
    FormRow(onClick) {
        CCRBrandBadge(brand, 32.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title ?: brand?.name ?: "")
            if (!subtitle.isNullOrEmpty()) Caption(subtitle)
        }
        if (isCustom) CCRChip(loc("自建"))
        modelCount?.let { Text("$it", color = AppColors.secondary) }
        if (selected) Icon(Icons.Filled.Check, contentDescription = null, tint = AppColors.accent) else DisclosureChevron()
    }
}

/** A model in a list: name, type and mount, then [chips]; checked when [selected]. */
@Composable
fun ModelRow(model: CCRModel, selected: Boolean = false, chips: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    FormRow(onClick) {
        Column(Modifier.weight(1f)) {
            Text(model.model)
            Caption("${model.type.title} · ${model.mount.localizedTitle}")
        }
        chips?.invoke()
        if (selected) Icon(Icons.Filled.Check, contentDescription = null, tint = AppColors.accent)
    }
}
