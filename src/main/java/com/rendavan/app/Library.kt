/*
 * Builds the cylinder library screens in Compose: a gas/volume filter bar, a two-column grid of
 * tank cards, the tank editor, a spec-choice dialog and a tank picker shown as a sheet. The grid
 * and the picker each keep their own CylinderFilter in remembered state. They pass it to
 * CylinderFilterBar, which reports every new or normalized filter back through its callback. The
 * editor keeps its own state holders and changes them only through the MutableState<Tank>
 * extensions change, save, applySpec and lookupSpec. Each extension builds a fresh JSON copy of
 * the tank, alters the copy and assigns it, so the tank passed in is never touched and every edit
 * is a new state value.
 */
package com.rendavan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rendavan.divekit.CylinderFilter
import com.rendavan.divekit.CylinderSearch
import com.rendavan.divekit.CylinderSpecParser
import com.rendavan.divekit.CylinderVolume
import com.rendavan.divekit.GasClass
import com.rendavan.divekit.SpecMatch
import com.rendavan.divekit.Tank
import com.rendavan.divekit.diveJson
import com.rendavan.divekit.format
import com.rendavan.divekit.newId

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * 气瓶库：气瓶网格、编辑页，以及以 sheet 打开的 [TankPicker]。
 */

/**
 * 「按气体 / 按容量」两排筛选：候选值按传入的气瓶计算，候选多于一个才显示该排。
 */
@Composable
internal fun CylinderFilterBar(app: AppSettings, tanks: List<Tank>, filter: CylinderFilter, onChange: (CylinderFilter) -> Unit) {
    // 气瓶列表变化后选中值可能失效，规整后回报
    LaunchedEffect(tanks) {
        val valid = filter.normalized(tanks)
        if (valid != filter) onChange(valid)
    }
    Column {
        val classes = CylinderFilter.gasClasses(tanks)
        // A row appears only with at least two candidates. If every tank falls in one gas class,
        // the gas row is hidden.
        if (classes.size > 1) {
            // A tapped chip copies the filter and replaces only gasClass, so any chosen volume is
            // kept.
            FilterChips(filter.gasClassOptions(tanks), filter.gasClass, chipIcon = { it.icon }, chipSubtitle = { it.label }, { it.title }) { onChange(filter.copy(gasClass = it)) }
        }
        val volumes = CylinderFilter.volumes(tanks)
        if (volumes.size > 1) {
            FilterChips(filter.volumeOptions(tanks), filter.volume, chipTitle = { v ->
                // 优先用同容量气瓶的本地化容积，否则显示升数
                tanks.firstOrNull { CylinderVolume(it) == v }?.let { app.tankVolume(it) } ?: ("%g L").format(v.total)
            }) { onChange(filter.copy(volume = it)) }
        }
    }
}

/** 一排横向滚动的筛选芯片：「全部」清除选择，点已选中的芯片也清除。 */
@Composable
private fun <T> FilterChips(options: List<T>, selected: T?, chipIcon: ((T) -> Color)? = null, chipSubtitle: ((T) -> String)? = null,
                            chipTitle: (T) -> String, onSelect: (T?) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected == null, { onSelect(null) }, { Text(loc("全部")) })
        for (o in options) FilterChip(o == selected, { onSelect(if (o == selected) null else o) },
            label = { Column { Text(chipTitle(o)); chipSubtitle?.let { Text(it(o), color = AppColors.secondary, fontSize = 11.sp) } } },
            leadingIcon = chipIcon?.let { { Box(Modifier.size(10.dp).background(it(o), CircleShape)) } })
    }
}

// 气体芯片：类别色点，副标题为通用缩写
private val GasClass.icon: Color get() = GasClassColor(this)
private val GasClass.label: String get() = when (this) {
    GasClass.trimix -> "Tx"; GasClass.nitrox -> "EANx"; GasClass.air -> "21%"; GasClass.oxygen -> "100%"
}

/**
 * 气瓶网格：点按打开编辑，长按弹出菜单；右上角 `+` 新建气瓶。
 *
 * [onBack] 为 null 时是标签页根（标题「气瓶库」，另有设置按钮）；非 null 时标题为「气瓶管理」。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TankLibraryView(onBack: (() -> Unit)? = null) {
    val app = LocalApp.current
    val settings = app.settings
    val store = app.library
    val router = app.router
    // menuTank is the tank whose long-press menu is open. Null means no menu is shown.
    var filter by remember { mutableStateOf(CylinderFilter()) }
    var menuTank by remember { mutableStateOf<Tank?>(null) }
    // This is recomputed on every recomposition from the store's current list, so edits saved to
    // the library show up here directly.
    val shownTanks = store.tanks.filter { filter.matches(it) }
    AppScreen(
        title = loc(if (onBack != null) "气瓶管理" else "气瓶库"),
        onBack = onBack,
        leading = if (onBack == null) { { Icon(Icons.Filled.Home, contentDescription = null) } } else null,
        trailing = {
            IconButton(onClick = {
                val blank = Tank(name = "", o2 = 21.0, emptyWeight = 21.0, spec = "", waterVolume = 12.0, workingPressure = 232.0)
                router.sheets.push sheet@ { TankEditorView(blank) { router.sheets.pop() } }
            }) { Icon(Icons.Filled.Add, contentDescription = null) }
            if (onBack == null) SettingsButton { openPlannerSettings(router) }
        },
    ) {
            // The bar gets the full library rather than shownTanks, so its candidate chips do not
            // shrink to the current selection.
            CylinderFilterBar(settings, store.tanks, filter) { filter = it }

            // The empty state sits above the grid. The grid is still composed, but it has no rows.
            if (store.tanks.isEmpty()) EmptyState(loc("气瓶库为空"), loc("点右上角 + 添加气瓶。所有计划和 Profile 都从这里选气瓶。"))

            Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // chunked(2) splits the list into rows of two. Five tanks give rows of 2, 2 and 1.
                for (pair in shownTanks.chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        for (tank in pair) {
                            Box(Modifier.weight(1f)) {
                                TankCard(settings, tank, Modifier.combinedClickable(
                                    onLongClick = { menuTank = tank },
                                    onClick = { router.sheets.push sheet@ { TankEditorView(tank) { router.sheets.pop() } } },
                                ))
                                // Ids are compared, so at most one card's menu is expanded.
                                // Dismissing it or closing it from TankMenu clears menuTank.
                                val menuOpen = menuTank?.id == tank.id
                                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuTank = null }) { TankMenu(store, tank, onClose = { menuTank = null }) }
                            }
                        }
                        // A lone last tank gets a spacer of equal weight, so its card keeps half
                        // the width instead of stretching across.
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
}

/** 长按菜单：删除气瓶。 */
@Composable
private fun TankMenu(store: LibraryStore, tank: Tank, onClose: () -> Unit) {
    DropdownMenuItem(text = { Text(loc("删除"), color = AppColors.danger) }, onClick = { store.deleteTank(tank.id); onClose() })
}

/** 网格中的气瓶卡片：规格尺寸、气体，以及有备注时的名称。 */
@Composable
fun TankCard(app: AppSettings, tank: Tank, modifier: Modifier = Modifier) {
    // The caller's modifier comes after clip and background but before padding. The click area and
    // ripple therefore cover the whole rounded card.
    Column(
        Modifier.fillMaxWidth().height(84.dp).clip(RoundedCornerShape(12.dp)).background(AppColors.card).then(modifier)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
            FitText(app.tankSize(tank), 16f, minFontSize = 10f, fontWeight = FontWeight.SemiBold)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            GasPill(tank.gas, compact = true)
            if (tank.hasNote) {
                Spacer(Modifier.width(6.dp))
                // weight with fill = false lets the name take only the width it needs. A long name
                // is cut with an ellipsis next to the gas pill.
                Text(loc(tank.name), Modifier.weight(1f, fill = false), color = AppColors.secondary, fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}

/**
 * 气瓶编辑页：在 [initial] 的深拷贝上编辑；有未保存修改时返回经 [DiscardGuard] 确认。
 * 规格同名多个匹配时弹出 [SpecChoiceDialog] 选择。
 */
@Composable
fun TankEditorView(initial: Tank, onChange: ((Tank) -> Unit)? = null, onBack: () -> Unit) {
    val app = LocalApp.current
    val settings = app.settings
    val store = app.library
    // JSON 往返做深拷贝，编辑不影响传入的气瓶
    val editState = remember { mutableStateOf(diveJson.decodeFromString<Tank>(diveJson.encodeToString(initial))) }
    // 最近一次保存的气瓶，用来判断是否有未保存修改
    val initialState = remember { mutableStateOf(initial) }
    // 规格输入框原文
    val specText = remember { mutableStateOf(locTokens(initial.spec)) }
    // lookupSpec sets this when the spec search finds nothing, and applySpec clears it.
    val typeUnmatched = remember { mutableStateOf(false) }
    // 同名规格有多个匹配时的候选
    val specChoices = remember { mutableStateOf<List<SpecMatch>?>(null) }
    // Saving needs a positive water volume, a positive working pressure and a valid gas. A 0 L or
    // 0 bar tank keeps the done button disabled.
    val isValid = editState.value.waterVolume > 0.0 && editState.value.workingPressure > 0.0 && editState.value.gas.isValid
    // The back guard is armed whenever the edited tank is unequal to the last saved one.
    val guardedBack = DiscardGuard(editState.value != initialState.value, onBack)
    // 库里已有同 id 的气瓶 = 编辑已有气瓶
    val matchesExisting = store.tanks.any { it.id == editState.value.id }
    // Only a tank that is not in the library and has no note gets the generic new-cylinder title.
    // All other cases use tankTitle.
    val navTitle = when {
        matchesExisting -> settings.tankTitle(editState.value)
        !editState.value.hasNote -> loc("新气瓶")
        else -> settings.tankTitle(editState.value)
    }

    // The done button gets both callbacks and all three state holders, so saving can fill an empty
    // spec from specText.
    AppScreen(title = navTitle, onBack = guardedBack, trailing = { TankEditorBarContent(matchesExisting, isValid, onBack, store, editState, specText, initialState, onChange) }) {
            // 规格：未匹配时提示，已有规格时显示匹配信息
            FormSection(loc("规格"), loc("同名规格（如 S80、S40、12 L）有多个厂商时会让你选择。规格表可在 设置 › 气瓶规格 中添加。")) {
                row { TankEditorFormRow(store, editState, specText, typeUnmatched, specChoices) }
                // The unmatched warning takes priority. The match hint shows only when there is no
                // warning and the spec is not empty.
                if (typeUnmatched.value) row { Label(Icons.Filled.Warning, loc("未匹配气瓶"), color = AppColors.caution, size = 12.sp) }
                else if (editState.value.spec.isNotEmpty()) row { SpecRowContent(store, editState).Content() }
            }

            FormSection(loc("容积与压力")) {
                row { WaterVolumeRow(editState).Content() }
                row { WorkingPressureRow(settings, editState).Content() }
                row { DoublesToggleRow(editState).Content() }
                row { GasVolumeRow(settings, editState).Content() }
            }

            // The weight unit is read once and passed to every weight and buoyancy row in this
            // section.
            val unit = settings.units.weight
            FormSection(loc("材质、重量与浮力"), loc("海水中，不含瓶阀；正值为正浮力。估算：排水量 = 空瓶重 / 材料密度（铝 2.70、钢 7.85）+ 水容积；空瓶浮力 = 排水量 × 1.025 − 空瓶重；满瓶 = 空瓶 − 水容积 × 压力 × 0.001225。")) {
                row { MaterialPickerRow(editState).Content() }
                row { EmptyWeightRow(unit, editState).Content() }
                row { BuoyancyEmptyRow(unit, editState) }
                row { BuoyancyFullRow(unit, editState) }
                row { BuoyancyFormRow(settings, editState) }
            }

            FormSection(loc("气体"), loc("O₂ / He 为百分比数值，N₂ 为余量。")) {
                row { GasPercentSection(editState) }
                row { GasLabelRow(editState) }
            }

            FormSection(loc("备注")) {
                row { TextFieldRow(value = editState.value.name, hint = loc("备注")) { v -> changeTank(editState, { name = v }) } }
            }
    }

    // 同名规格选择：选中即应用；关闭只清空候选
    val choices = specChoices.value
    // The dialog stays open while choices is not null. A picked row applies the spec, and
    // SpecChoiceDialog then calls onDismiss, which clears the choices.
    if (choices != null) SpecChoiceDialog(settings, choices, onPick = { editState.applySpec(specText, typeUnmatched, it) }, onDismiss = { specChoices.value = null })
}

/** 在当前气瓶的深拷贝上执行 [onChange]；[recompute] 且浮力为估算值时重新估算浮力。 */
internal fun MutableState<Tank>.change(onChange: (Tank) -> Unit, recompute: Boolean = false) {
    // The callback mutates a copy and the copy is then assigned. The state object therefore always
    // changes, and the previous Tank is left as it was.
    val next = diveJson.decodeFromString<Tank>(diveJson.encodeToString(value))
    onChange(next)
    // Buoyancy is re-estimated only when the caller asks for it and the current buoyancy is marked
    // as estimated. A value the user entered is kept.
    if (recompute && next.buoyancyEstimated) next.estimateBuoyancy()
    value = next
}

/** The editor rows read the edited tank through these and change it through [change]. */
internal fun tankOf(state: MutableState<Tank>): Tank = state.value
internal fun readTank(state: MutableState<Tank>): Tank = state.value
internal fun changeTank(state: MutableState<Tank>, edit: Tank.() -> Unit, recompute: Boolean = false) = state.change(edit, recompute)

/** 保存：规格为空时用输入框原文，名称去掉首尾空白后 upsert 进库。 */
internal fun MutableState<Tank>.save(store: LibraryStore, specText: MutableState<String>): Tank {
    // Only the copy is normalized and stored. The state is then set to that same saved object and
    // returned, so editState matches what went into the library.
    val next = diveJson.decodeFromString<Tank>(diveJson.encodeToString(value))
    // An empty spec falls back to the raw input text, trimmed. Typing " S80 " with no match saves
    // the spec as "S80".
    if (next.spec.isEmpty()) next.spec = specText.value.trim()
    next.name = next.name.trim()
    store.upsert(next)
    value = next
    return next
}

/** 应用选中的规格：非双瓶规格保留原来的双瓶标记，并刷新规格输入框。 */
private fun MutableState<Tank>.applySpec(specText: MutableState<String>, typeUnmatched: MutableState<Boolean>, m: SpecMatch) {
    // The flag is read before apply(m), because applying the match may overwrite doubles.
    val wasDoubles = value.doubles
    val next = diveJson.decodeFromString<Tank>(diveJson.encodeToString(value))
    next.apply(m)
    // A match whose doubles flag is false restores the user's earlier doubles setting. A match
    // with doubles set keeps whatever apply(m) produced.
    if (!m.doubles) next.doubles = wasDoubles
    value = next
    // The input box is rewritten from the applied spec, so it shows the matched spec's tokens
    // rather than what was typed.
    specText.value = locTokens(value.spec)
    typeUnmatched.value = false
}

// 先按规格解析，唯一匹配直接应用；否则搜索规格表，唯一结果直接应用，多个结果交给用户选择
internal fun MutableState<Tank>.lookupSpec(store: LibraryStore, specText: MutableState<String>, typeUnmatched: MutableState<Boolean>, specChoices: MutableState<List<SpecMatch>?>) {
    val matches = CylinderSpecParser.matches(specText.value, store.specTable)
    // Only exactly one parser match is applied directly. Zero or several parser matches fall
    // through to the broader search.
    if (matches.size == 1) { typeUnmatched.value = false; applySpec(specText, typeUnmatched, matches[0]); return }
    val found = CylinderSearch.search(specText.value, store.specTable)
    // The warning flag is set only when the search finds nothing. Several results open the choice
    // dialog and leave the tank unchanged until one is picked.
    typeUnmatched.value = found.isEmpty()
    if (found.size == 1) applySpec(specText, typeUnmatched, found[0])
    else if (found.size > 1) specChoices.value = found
}

/** 同名规格选择弹窗：每项显示规格摘要，点击即选中并关闭。 */
@Composable
fun SpecChoiceDialog(app: AppSettings, matches: List<SpecMatch>, onPick: (SpecMatch) -> Unit, onDismiss: () -> Unit) {
    // There is no confirm button, so a choice is made only by tapping a row. Cancel and outside
    // taps just dismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text(loc("取消")) } },
        title = { Text(loc("选择规格")) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScrollCompat()) {
                for (m in matches) {
                    // onPick runs before onDismiss, so the spec is applied before the candidates
                    // are cleared.
                    SpecSummaryRow(app, m.spec) { onPick(m); onDismiss() }
                    HorizontalDivider(color = AppColors.separator)
                }
            }
        },
        containerColor = AppColors.cardRaised,
    )
}

// 追加纵向滚动，滚动状态由调用处记住
@Composable
fun Modifier.verticalScrollCompat(): Modifier =
    then(Modifier.verticalScroll(rememberScrollState()))

/**
 * 气瓶选择器：列出库中满足 [filter] 的气瓶，可再按气体 / 容量筛选；[selection] 交给各行显示选中状态。
 * [newTank] 非 null 时右上角 `+` 以它的副本（新 id）新建气瓶。
 */
@Composable
fun TankPicker(title: String, filter: (Tank) -> Boolean = { true }, selection: String? = null,
               newTank: Tank? = Tank(name = "", o2 = 21.0, emptyWeight = 21.0, spec = "", waterVolume = 3.0, workingPressure = 200.0),
               onSelect: (Tank) -> Unit, onBack: () -> Unit) {
    val app = LocalApp.current
    val settings = app.settings
    val router = app.router
    // System back goes through the same onBack as the top bar, which pickTank turns into a sheet
    // pop.
    BackHandler { onBack() }
    var cf by remember { mutableStateOf(CylinderFilter()) }
    // The caller's predicate restricts the pool first. The chip filter then narrows it, and the
    // filter bar derives its candidates from the pool only.
    val pool = app.library.tanks.filter(filter)
    val results = cf.apply(pool)
    AppScreen(title = loc(title), onBack = onBack, trailing = {
        if (newTank != null) IconButton(onClick = {
            val draft = diveJson.decodeFromString<Tank>(diveJson.encodeToString(newTank)).also { it.id = newId() }
            // 保存后若符合条件即选中它，并连同选择器一起关闭
            router.sheets.push sheet@ { TankEditorView(draft, onChange = { if (filter(it)) { onSelect(it); onBack() } }) { router.sheets.pop() } }
        }) { Icon(Icons.Filled.Add, contentDescription = null) }
    }) {
            CylinderFilterBar(settings, pool, cf) { cf = it }
            FormSection {
                // With no result, a single non-selectable search label fills the section.
                if (results.isEmpty()) row { Label(Icons.Filled.Search, loc("未找到符合条件的气瓶")) }
                for (tank in results) row { TankPickerRow(onSelect, tank, onBack, settings, selection) }
            }
    }
}

/** 选择器中的一行：气体与摘要，选中的气瓶带勾；点按即选中并关闭。 */
@Composable
private fun TankPickerRow(onSelect: (Tank) -> Unit, tank: Tank, onBack: () -> Unit, app: AppSettings, selection: String?) {
    FormRow({ onSelect(tank); onBack() }) {
        GasPill(tank.gas)
        Spacer(Modifier.width(8.dp))
        Text(app.tankSummary(tank), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (tank.id == selection) Icon(Icons.Filled.Check, contentDescription = null, tint = AppColors.accent)
    }
}

/** 图标加一行文字。 */
@Composable
private fun Label(icon: ImageVector, text: String, color: Color = AppColors.secondary, size: TextUnit = 14.sp) {
    FormRow {
        Icon(icon, contentDescription = null, Modifier.size(16.dp), tint = color)
        Spacer(Modifier.width(6.dp))
        Text(text, color = color, fontSize = size)
    }
}

/** 以 sheet 打开 [TankPicker]，返回时弹出该 sheet。 */
fun pickTank(router: Router, title: String, filter: (Tank) -> Boolean = { true }, selectedID: String? = null,
             newTank: Tank? = Tank(name = "", o2 = 21.0, emptyWeight = 21.0, spec = "", waterVolume = 3.0, workingPressure = 200.0),
             onSelect: (Tank) -> Unit) {
    // The picker's onBack pops the top sheet. Closing the picker, by back or through a row passing
    // onBack, removes the sheet pushed here.
    router.sheets.push { TankPicker(title, filter, selectedID, newTank, onSelect) { router.sheets.pop() } }
}
