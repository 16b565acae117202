/*
 * Compose screens for gas blending: a recipe list with edit and delete dialogs, a reusable recipe
 * row, a gas information sheet with key depths and a depth table, a recipe editor, a top-up
 * calculator and a favourites picker. Every screen reads shared state through LocalApp: the
 * blender, the settings and the router. Screens are pushed onto and popped from router.sheets or
 * router.blenderNav. Edits go back through blender calls such as upsertRecipe, deleteRecipe,
 * toggleStar and recordTopUp. Derived figures, such as depths, table rows and the top-up result,
 * are recomputed on every recomposition from the current state rather than stored.
 */
package com.rendavan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.DepthUnit
import com.rendavan.divekit.Gas
import com.rendavan.divekit.GasInfoTable
import com.rendavan.divekit.GasRecipe
import com.rendavan.divekit.TopUpCalculator
import com.rendavan.divekit.format

@Composable
fun RecipeListView() {
    val app = LocalApp.current
    val blender = app.blender
    val router = app.router
    // menu holds the recipe whose action dialog is open, and deleting holds the recipe awaiting
    // delete confirmation; null means that dialog is hidden. Choosing delete clears menu before
    // setting deleting, so the action dialog closes before the confirmation opens.
    var menu by remember { mutableStateOf<GasRecipe?>(null) }
    var deleting by remember { mutableStateOf<GasRecipe?>(null) }
    // A new recipe starts at o2 = 32.0, which is in the same units that RecipeRow prints directly
    // as a percentage.
    AppScreen(
        loc("配方"),
        onBack = router.blenderNav::pop,
        trailing = {
            IconButton(onClick = { router.sheets.push { RecipeEditor(GasRecipe(o2 = 32.0), router.sheets::pop) } }) { Icon(Icons.Default.Add, loc("新配方")) }
        },
    ) {
        FormSection(footer = loc("点配方查看气体特性。加星的排在前面，然后按氦、氧从低到高。内置配方不能删除。")) {
            // onTap is null here, so a tap opens the gas info sheet, and the trailing lambda is
            // the long-press handler that opens the action dialog.
            blender.allRecipes.forEach { recipe ->
                row { RecipeRow(recipe, null) { menu = recipe } }
            }
        }
    }
    // The confirm button edits the recipe in a pushed editor sheet; the dismiss button moves the
    // recipe to the delete confirmation. Dismissing the dialog only clears menu.
    menu?.let { recipe ->
        AlertDialog(
            onDismissRequest = { menu = null },
            confirmButton = { TextButton({ menu = null; router.sheets.push { RecipeEditor(recipe, router.sheets::pop) } }) { Text(loc("编辑")) } },
            dismissButton = { TextButton({ menu = null; deleting = recipe }) { Text(loc("删除")) } },
            title = { Text(recipe.title) },
            containerColor = AppColors.cardRaised,
        )
    }
    // deleteRecipe runs before deleting is cleared; cancelling only clears it.
    deleting?.let { recipe ->
        ConfirmDialog(loc("删除配方？"), recipe.title, loc("删除"), onConfirm = { blender.deleteRecipe(recipe); deleting = null }, onDismiss = { deleting = null })
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RecipeRow(r: GasRecipe, onTap: (() -> Unit)?, onLongPress: (() -> Unit)? = null) {
    val app = LocalApp.current
    val blender = app.blender
    val settings = app.settings
    val router = app.router
    // Pushes the info sheet for this recipe's gas, and its back action pops the same sheet.
    val onGasInfoClick: () -> Unit = { router.sheets.push { GasInfoView(r.gas, r.title) { router.sheets.pop() } } }
    // Without a tap handler the row opens the gas info sheet.
    val onClick = onTap ?: onGasInfoClick
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The pill always opens gas info, whatever onTap is.
        GasPill(r.gas, Modifier.width(84.dp).clickable { onGasInfoClick() })
        // When onLongPress is null the row has no long-press action, and a tap runs onClick.
        Row(Modifier.weight(1f).combinedClickable(onLongClick = onLongPress, onClick = onClick).padding(start = 12.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(r.title, fontWeight = FontWeight.SemiBold)
                val meta = buildList {
                    // Recipe o2 and he are printed as they stand, while GasInfoView scales Gas
                    // fractions by 100 for the same text.
                    add(format("O₂ %g%% · He %g%%", r.o2, r.he))
                    // The pressure part appears only when the recipe carries a target pressure.
                    r.pressure?.let { add(settings.pressure(it)) }
                    add(loc(if (r.builtIn) "内置" else "自定义"))
                }
                Text(meta.joinToString(" · "), color = AppColors.secondary, fontSize = 12.sp, maxLines = 1)
            }
            // The chevron shows only when the row itself navigates to gas info.
            if (onTap == null) DisclosureChevron()
        }
        // When the row has its own tap action, this separate button keeps gas info reachable.
        if (onTap != null) IconButton(onClick = onGasInfoClick) { Icon(Icons.Default.Info, loc("气体特性")) }
        // The star state is read on each recomposition, so it follows toggleStar.
        val starred = blender.isStarred(r)
        IconButton(onClick = { blender.toggleStar(r) }) {
            Icon(if (starred) Icons.Default.Star else Icons.Default.StarBorder, loc("收藏"), tint = if (starred) AppColors.caution else AppColors.secondary)
        }
    }
}

@Composable
fun GasInfoView(gas: Gas, title: String, onBack: () -> Unit) {
    val settings = LocalApp.current.settings
    val planner = settings.planner
    val environment = planner.environment
    // A helium fraction of at most 0.0005 counts as nitrox, which adds the EAD row and the EAD
    // table column.
    val isNitrox = gas.he <= 0.0005
    // Table depth step: 3 m, or 10 ft expressed in metres.
    val step = if (settings.units.depth == DepthUnit.meters) 3.0 else DepthUnit.feet.toMeters(10.0)
    // Density limits are in g/L and match the thresholds stated in the table footer.
    val densityDanger = 6.2
    val densityCaution = 5.2

    // Returns null below the caution level, so callers fall back to the muted or default colour.
    fun densityColor(density: Double): Color? = GasInfoView.densityColor(densityDanger, densityCaution, density)

    // Checks run deco limit first, then bottom limit, then minimum. The tiny margin keeps a value
    // sitting exactly on a limit from being flagged by rounding. With bottom 1.4 and deco 1.6,
    // ppO₂ 1.5 gets caution and 1.7 gets danger.
    fun ppO2Color(ppO2: Double): Color? = when {
        ppO2 > planner.maxPPO2Deco + 0.000000001 -> AppColors.danger
        ppO2 > planner.maxPPO2Bottom + 0.000000001 -> AppColors.caution
        ppO2 < planner.minPPO2 - 0.000000001 -> AppColors.blue
        else -> null
    }

    fun depthOrUnlimited(depth: Double): String = GasInfoView.depthOrUnlimited(settings, depth)

    // The system back gesture runs the same onBack as the bar buttons.
    BackHandler(onBack = onBack)
    AppScreen(title, onBack = onBack, trailing = { BarButton(loc("完成"), primary = true, onClick = onBack) }) {
        FormSection {
            row {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GasPill(gas)
                    Text(format("O₂ %g%% · He %g%%", gas.o2 * 100, gas.he * 100), Modifier.weight(1f).padding(start = 12.dp), fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // MODs at the bottom and deco ppO₂ limits, plus the shallowest depth that still meets
        // minPPO2. All of them use the planner's environment.
        val mod = gas.mod(planner.maxPPO2Bottom, environment)
        val decoMod = gas.mod(planner.maxPPO2Deco, environment)
        val minDepth = gas.minimumDepth(planner.minPPO2, environment)
        FormSection(loc("关键深度"), locf("按设置：底部 ppO₂ %@、减压 ppO₂ %@、最低 ppO₂ %@、END 上限 %@%@。", format("%.2f", planner.maxPPO2Bottom), format("%.2f", planner.maxPPO2Deco), format("%.2f", planner.minPPO2), settings.depth(planner.maxEND), if (planner.o2Narcotic) loc("（O₂ 计入麻醉）") else "")) {
            row { LabeledContent(locf("MOD（ppO₂ %@）", format("%.2f", planner.maxPPO2Bottom)), depthOrUnlimited(mod)) }
            row { LabeledContent(locf("减压 MOD（ppO₂ %@）", format("%.2f", planner.maxPPO2Deco)), depthOrUnlimited(decoMod)) }
            row { LabeledContent(locf("最浅深度（ppO₂ %@）", format("%.2f", planner.minPPO2)), settings.depth(minDepth)) }
            // END is evaluated at the bottom MOD, and it counts O₂ as narcotic only when the
            // planner setting says so.
            row { LabeledContent(loc("MOD 处 END"), settings.depth(gas.end(mod, planner.o2Narcotic, environment))) }
            if (isNitrox) {
                row { LabeledContent(loc("MOD 处 EAD"), settings.depth(gas.ead(mod, environment))) }
            }
            // Gas density at the bottom MOD, coloured by the same thresholds as the table.
            val density = gas.density(mod, environment)
            row {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(locf("%@ 处密度", depthOrUnlimited(mod)), Modifier.weight(1f))
                    Text(format("%.2f g/L", density), color = densityColor(density) ?: Color.Unspecified)
                }
            }
            row { LabeledContent(loc("END 上限深度"), depthOrUnlimited(gas.maxDepth(planner.maxEND, planner.o2Narcotic, environment))) }
            // Depth at which the gas reaches the caution density.
            row { LabeledContent(locf("密度 %@ g/L 深度", format("%.1f", densityCaution)), depthOrUnlimited(gas.maxDepth(densityCaution, environment))) }
        }
        // Column weights must keep the same length and order as headers and as each row's values,
        // because cells looks them up by index. The nitrox column is inserted at the same position
        // in all three.
        val widths = mutableListOf(56, 64, 48, 52)
        if (isNitrox) widths.add(52)
        widths.add(52)
        val headers = mutableListOf(loc("深度"), loc("环境压力"), "ppO₂", "END")
        if (isNitrox) headers.add("EAD")
        headers.add(loc("密度"))

        // One table line; column weights come from widths, cells without a colour use the default text colour.
        @Composable
        fun cells(values: List<Pair<String, Color?>>, header: Boolean) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = if (header) 0.dp else 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                values.forEachIndexed { index, (text, color) ->
                    Text(
                        text,
                        Modifier.weight(widths[index].toFloat()),
                        color = color ?: if (header) AppColors.secondary else Color.White,
                        fontSize = if (header) 12.sp else 14.sp,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                    )
                }
            }
        }

        // The header line is drawn outside the form section, so it sits above the table card.
        Column(Modifier.padding(top = AppLayout.sectionSpacing)) {
            cells(headers.map { it to null }, header = true)
        }
        FormSection(null, loc("ppO₂ 超过底部上限为黄色、超过减压上限为红色，低于最低 ppO₂ 为蓝色；密度超过 5.2 g/L 黄色、6.2 g/L 红色；超过减压 MOD 的行变灰。")) {
            // The table's extent comes from GasInfoTable, using the deco ppO₂ limit and the
            // unit-dependent step. Its rows come from the same table with the same step and
            // environment.
            val tableDepth = GasInfoTable.tableDepth(gas, planner.maxPPO2Deco, step, environment)
            for (tableRow in GasInfoTable.rows(gas, step, tableDepth, planner.o2Narcotic, environment)) {
                row {
                    // Rows deeper than the deco MOD are greyed out.
                    val muted = if (tableRow.depth > decoMod + 0.000000001) AppColors.secondary else null
                    val values = buildList {
                        add(settings.depth(tableRow.depth) to muted)
                        add(format("%.1f", tableRow.ambient) to muted)
                        // The ppO₂ and density colours take precedence over the greyed-out colour,
                        // and the other cells only use the grey.
                        add(format("%.2f", tableRow.ppO2) to (ppO2Color(tableRow.ppO2) ?: muted))
                        add(settings.depth(tableRow.end) to muted)
                        if (isNitrox) add(settings.depth(tableRow.ead!!) to muted)
                        add(format("%.1f", tableRow.density) to (densityColor(tableRow.density) ?: muted))
                    }
                    cells(values, header = false)
                }
            }
        }
    }
}

/** The gas info sheet's colour scale and depth text, shared with its rows. */
object GasInfoView {
    // Returns null below the caution level, so callers fall back to the muted or default colour.
    fun densityColor(densityDanger: Double, densityCaution: Double, density: Double): Color? = when {
        density > densityDanger -> AppColors.danger
        density > densityCaution -> AppColors.caution
        else -> null
    }

    // Depths that are infinite, NaN or at least 1000 print as a dash instead of a number.
    fun depthOrUnlimited(settings: AppSettings, depth: Double): String =
        if (depth.isInfinite() || depth.isNaN() || depth >= 1000) "—" else settings.depth(depth)
}

@Composable
fun RecipeEditor(initial: GasRecipe, onClose: () -> Unit) {
    val app = LocalApp.current
    val blender = app.blender
    val settings = app.settings
    // Edits work on a copy of initial. Pressure is kept in its own state, so switching it off and
    // on again restores the last value, or 200.0 if there was none.
    val recipeState = remember { mutableStateOf(initial.copy()) }
    var recipe by recipeState
    val hasPressureState = remember { mutableStateOf(initial.pressure != null) }
    var hasPressure by hasPressureState
    var pressure by remember { mutableStateOf(initial.pressure ?: 200.0) }
    var askDiscard by remember { mutableStateOf(false) }
    // display merges the toggle into the recipe and is compared with initial. If initial had no
    // pressure, switching the toggle on makes changed true even before the value is touched,
    // because display then carries 200.0.
    val display = recipe.copy(pressure = if (hasPressure) pressure else null)
    // An invalid gas disables saving, both in the toolbar and in the discard dialog.
    val valid = recipe.gas.isValid
    val changed = display != initial

    // Saves display, so the pressure toggle is applied, and then closes.
    fun save() {
        blender.upsertRecipe(display)
        onClose()
    }

    // Unsaved changes ask before leaving.
    fun back() {
        if (changed) askDiscard = true else onClose()
    }

    BackHandler { back() }
    // The title reads "edit" only when initial's id is among the user recipes; any other id gets
    // the new-recipe title.
    AppScreen(
        if (blender.userRecipes.any { it.id == initial.id }) loc("编辑配方") else loc("新配方"),
        onBack = { back() },
        trailing = { SaveButton(valid, blender, display, onClose) },
    ) {
        FormSection(loc("气体"), loc("名称留空时显示气体名。")) {
            row { NameField(recipeState) }
            row { GasRow(recipeState) }
        }
        FormSection(footer = loc("载入配方时一并设置目标压力。")) {
            row { HasPressureToggle(hasPressureState) }
            if (hasPressure) row { PressureRow(settings, pressure) { pressure = it } }
        }
    }
    // Confirming saves and closes, and it is disabled while the gas is invalid. Discarding closes
    // without saving.
    if (askDiscard) {
        AlertDialog(
            onDismissRequest = { askDiscard = false },
            confirmButton = { TextButton({ askDiscard = false; save() }, enabled = valid) { Text(loc("保存")) } },
            dismissButton = { TextButton({ askDiscard = false; onClose() }) { Text(loc("放弃"), color = AppColors.danger) } },
            title = { Text(loc("放弃未保存的更改？")) },
            containerColor = AppColors.cardRaised,
        )
    }
}

@Composable
fun TopUpView() {
    val app = LocalApp.current
    val blender = app.blender
    val settings = app.settings
    val blenderRouter = app.router.blenderNav
    // Initial inputs are nitrox 50 at 50, topped with air to 200.
    val start = remember { mutableStateOf(Gas.nitrox(50.0)) }
    val startPressure = remember { mutableStateOf(50.0) }
    val topGas = remember { mutableStateOf(Gas.air) }
    val finalPressure = remember { mutableStateOf(200.0) }
    val blendSettings = blender.settings
    // The result is recomputed from current inputs and blender settings on each recomposition. A
    // null result shows the empty row instead of the results section.
    val result = TopUpCalculator.compute(start.value, startPressure.value, topGas.value, finalPressure.value, blendSettings.model, blendSettings.ambientC, blendSettings.modPPO2)
    // rememberUpdatedState keeps the newest result and top gas, so the dispose callback,
    // registered once with key Unit, records the values present when the screen leaves rather than
    // those from the first composition.
    val latest = rememberUpdatedState(result to topGas.value)
    DisposableEffect(Unit) { TopUpDisposeEffect(blender, latest) }
    AppScreen(loc("补气"), onBack = blenderRouter::pop) {
        FormSection(loc("气瓶")) {
            row { TopUpViewGasRow(blendSettings, start, startPressure)() }
        }
        FormSection(loc("补气")) {
            row { TopUpGasRow(blendSettings, topGas)() }
            row { TopUpViewStrip(blender, topGas)() }
            row { TopUpPressureRow(settings, finalPressure)() }
        }
        if (result != null) {
            FormSection(loc("结果"), locf("%@ · %@。MOD 的 ppO₂ 在设置里修改。", loc(blendSettings.model.title), settings.temperature(blendSettings.ambientC))) {
                row { TopUpResultMixRow(result)() }
                row { TopUpResultO2HeRow(result)() }
                row { TopUpResultModRow(blendSettings, settings, result)() }
                row { TopUpResultAddedRow(settings, result, topGas)() }
            }
        } else {
            // Shown whenever compute returned null for the current inputs.
            FormSection { row { LabelRow(loc("无法计算")) } }
        }
    }
}

@Composable
fun FavoriteRecipesView(onPick: (GasRecipe) -> Unit, onBack: () -> Unit) {
    val blender = LocalApp.current.blender
    // remember keeps the starred value read on first composition, and blender.starred is not read
    // again while this screen stays.
    val starred = remember { blender.starred }
    val all = blender.allRecipes
    BackHandler(onBack = onBack)
    AppScreen(loc("配方"), onBack = onBack, trailing = { BarButton(loc("取消"), onClick = onBack) }) {
        FormSection(loc("收藏")) {
            // The placeholder shows only when no recipe in the list has a starred id.
            if (all.none { it.id in starred }) row { Text(loc("还没有收藏。"), color = AppColors.secondary) }
            // Starred recipes appear in the first section and the rest in the second, so each
            // recipe is listed exactly once.
            all.filter { it.id in starred }.forEach { row { RecipeRow(it, { onPick(it); onBack() }) } }
        }
        FormSection(loc("全部配方")) { all.filterNot { it.id in starred }.forEach { row { RecipeRow(it, { onPick(it); onBack() }) } } }
    }
}
