/*
 * Defines the rows of an about and settings screen: detail rows with a title and text, a
 * placeholder label, and a language picker.
 */
package com.rendavan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.PlannerSettings
import com.rendavan.divekit.TankMaterial
import com.rendavan.divekit.diveJson
import com.rendavan.divekit.format

private val techStackRow: @Composable () -> Unit = { DetailRow("Kotlin / Jetpack Compose", loc("原生 Android 应用，全部用 Kotlin 编写，界面为 Jetpack Compose。")) }

private val engineRow: @Composable () -> Unit = { DetailRow(loc("DiveKit 计算引擎"), loc("减压、气体和配气计算全部在本机完成，不联网，并有自动化测试覆盖。")) }

/**
 * The language names go in as one literal string, without loc.
 */
private val languagesRow: @Composable () -> Unit = { DetailRow(loc("9 种语言"), "简体中文 · 繁體中文 · English · 日本語 · 한국어 · Deutsch · Français · Español · Italiano") }

private val creditsPlaceholderRow: @Composable () -> Unit = { LabelRow(loc("名单待补充")) }

/**
 * The picker gets every AppLanguage entry, the current Strings.language, each entry's title as its
 * text, and a callback passing the chosen entry to Strings.applyLanguage.
 */
private val languagePickerRow: @Composable () -> Unit = {
        PickerRow(
            loc("语言"),
            AppLanguage.entries,
            Strings.language,
            { it.title },
            { Strings.applyLanguage(it) },
        )
    }

/*
 * Compose screens for the disclaimer, the about page, general language and unit settings, the
 * planner settings editor, the cylinder spec table and the cylinder spec editor. The two editors
 * make a JSON round-trip copy of the live object and hold it in state. Each step changes only that
 * copy. The copy is compared with the live value to get a dirty flag for DiscardGuard, which
 * routes both system back and the toolbar back through one confirmation check. The general
 * settings screen works differently: its setters write straight to the live settings, so it has no
 * save or discard step. Navigation pushes Route values onto router.path.
 */
/**
 * Shown through loc at display time, like the other texts. Paragraphs and bullet lines are split
 * only by the embedded newlines.
 */
private const val DISCLAIMER_TEXT: String =
    "技术潜水（减压潜水、混合气潜水、气体调配）具有固有的严重风险，可能导致减压病、氧中毒、窒息、爆炸、火灾、重伤甚至死亡。\n" +
        "\n" +
        "• 本 App 仅作为训练与计划的辅助参考工具，不能替代正规的技术潜水培训和认证。\n" +
        "• 所有计算基于数学模型：减压用 Bühlmann ZHL-16B / ZHL-16C + 梯度因子；气体调配和气瓶气量用 GERG-2008 真实气体方程；充气温度和冷却只是估算。任何模型都不能保证不发生减压病。\n" +
        "• 计算结果可能存在错误。请务必用至少一个独立工具交叉验证，并在潜水时使用潜水电脑表。\n" +
        "• 混合气体必须在使用前用经过校准的分析仪实测 O₂ 和 He 含量。纯氧操作需要氧气清洁的设备和相应资质。\n" +
        "• 只在你的培训和认证范围内潜水。\n" +
        "\n" +
        "使用本 App 即表示你理解并接受以上风险，开发者不对任何使用后果承担责任。"

/**
 * The when is exhaustive with no else branch, so adding a TankMaterial entry will not compile
 * until it is given a label here.
 */
val TankMaterial.title: String
    get() = loc(
        when (this) {
            TankMaterial.aluminum -> "铝"
            TankMaterial.steel -> "钢"
            TankMaterial.carbon -> "碳纤维"
        },
    )

/** 编辑中返回确认：有未保存修改先询问，确认后离开（不保存）。 */
@Composable
fun DiscardGuard(dirty: Boolean, onLeave: () -> Unit): () -> Unit {
    // Kept across recompositions; while true the discard dialog stays on screen.
    var confirm by remember { mutableStateOf(false) }
    // Keyed on dirty and onLeave so the lambda is rebuilt when the dirty flag changes. Without the
    // keys it would keep the first value of dirty, which is false when editing starts, and would
    // leave without asking.
    val leave = remember(dirty, onLeave) {
        { if (dirty) confirm = true else onLeave() }
    }
    // System back uses the same lambda as the toolbar button, so both ways out check for unsaved
    // changes.
    BackHandler(onBack = leave)
    if (confirm) {
        // Confirming calls onLeave directly, so nothing is saved. Dismissing only clears confirm
        // and stays on the screen.
        ConfirmDialog(
            title = loc("放弃修改？"),
            confirm = loc("放弃"),
            onConfirm = onLeave,
            onDismiss = { confirm = false },
        )
    }
    // The caller passes this lambda as the screen's back action.
    return leave
}

// ---- 免责声明 ----

@Composable
fun DisclaimerView(
    requireAcceptance: Boolean,
    onDone: () -> Unit,
) {
    // Starts false every time the view enters composition, so acceptance must be given again on
    // each visit to this screen.
    var accepted by remember { mutableStateOf(false) }
    // In acceptance mode this view registers no back handler of its own. Otherwise back simply
    // closes the view, like the Done button.
    if (!requireAcceptance) BackHandler { onDone() }

    AppScreen(
        title = loc("使用前必读"),
        trailing = {
            if (!requireAcceptance) BarButton(loc("完成"), primary = true, onClick = onDone)
        },
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Warning, null, tint = AppColors.caution)
                Spacer(Modifier.width(8.dp))
                Text(loc("安全声明"), color = AppColors.caution, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Text(
                loc("仅供训练与计划参考，请交叉验证并使用潜水电脑表。"),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(AppColors.caution.copy(alpha = 0.15f))
                    .padding(12.dp),
            )
            Text(loc(DISCLAIMER_TEXT))
            if (requireAcceptance) {
                // The whole row is toggleable so a tap on the label also flips the switch. The
                // Switch has onCheckedChange = null, so only the row handles the tap and a toggle
                // is never applied twice.
                Row(
                    Modifier.toggleable(value = accepted, role = Role.Switch) { accepted = it },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(loc("我已阅读并理解上述风险"), Modifier.weight(1f))
                    Switch(
                        checked = accepted,
                        onCheckedChange = null,
                        colors = SwitchDefaults.colors(checkedTrackColor = AppColors.accent),
                    )
                }
                // Stays disabled until the row above sets accepted to true.
                AccentButton(loc("同意并继续"), enabled = accepted, modifier = Modifier.fillMaxWidth()) {
                    onDone()
                }
            }
        }
    }
}

// ---- 关于 ----

@Composable
fun AboutView(onBack: () -> Unit) {
    // Back here needs no confirmation because the about page has nothing to edit.
    BackHandler(onBack = onBack)
    AppScreen(title = loc("关于"), onBack = onBack) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppLogo()
            Spacer(Modifier.height(10.dp))
            Text("TechDive Buddy", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(AppVersion.label, color = AppColors.secondary, fontSize = 15.sp)
        }

        FormSection(title = loc("技术")) {
            row { DetailRow(loc("减压模型"), loc("Bühlmann ZHL-16B / ZHL-16C（含官方附表 A/B + He，源自 libdivecomputer），缺省 GF 40/85；EAN/纯氧无气室用 He 半值近似；EAN 减压关闭水蒸气校正")) }
            row { DetailRow(loc("气体热力学"), loc("充气（REFPROP/ NIST 混合规则）、气瓶气量、等熵节流均用 GERG-2008 状态方程")) }
            row { DetailRow(loc("开发"), loc("Kotlin Multiplatform + Compose Multiplatform，纯离线；iOS 与 Android 原生实现")) }
        }

        FormSection(title = loc("算法与模型")) {
            // Each Triple is (title, detail, source) and is drawn the same way below. Some sources
            // are plain strings that are not passed through loc, so they show the same in every
            // language.
            val algorithms = listOf(
                Triple(
                    loc("Bühlmann ZHL-16C / ZHL-16B + 梯度因子"),
                    loc("16 个组织舱的 N₂ / He 饱和与减压上限；GF 低值定首停，向水面线性过渡到 GF 高值；首停和停留按 Shearwater 方式计时。"),
                    loc("A. A. Bühlmann《Tauchmedizin》；Erik C. Baker 梯度因子"),
                ),
                Triple(
                    loc("GERG-2008 真实气体方程"),
                    loc("O₂ / N₂ / He 混合气在高压下的状态方程，用于配气、气瓶气量和真实气体体积。"),
                    loc("Kunz & Wagner 2012；NIST 参考实现，并与 NIST 数据核对"),
                ),
                Triple(
                    "CNS% / OTU",
                    loc("按 ppO₂ 累计中枢神经与肺氧中毒剂量，重复潜水累计当日 OTU。"),
                    loc("NOAA 单次暴露限值；Lambertsen OTU 公式；REPEX 每日上限"),
                ),
                Triple(
                    loc("气体密度上限"),
                    loc("按深度计算呼吸气体密度：超过建议值（默认 5.2 g/L）给出警告，达到 6.2 g/L 为严重。"),
                    "Anthony & Mitchell 2016",
                ),
                Triple(
                    loc("等压逆扩散（ICD）检查"),
                    loc("换气时 N₂ 比例的上升不应超过 He 下降的 1/5。"),
                    loc("Lambertsen 五分之一规则"),
                ),
                Triple(
                    loc("分压配气求解器"),
                    loc("多气源（含三混气储气组）求解加气顺序与用量，考虑均压、增压泵和先放气，每一步用 GERG-2008 计算压力。"),
                    loc("道尔顿分压定律 + GERG-2008，本 App 实现"),
                ),
                Triple(
                    loc("等焓节流（焦耳–汤姆孙）"),
                    loc("从储气瓶放气进瓶时气体的温度变化，由 GERG-2008 焓计算。"),
                    loc("GERG-2008；与 NIST REFPROP / Webbook 节流数据核对"),
                ),
                Triple(
                    loc("充气热模型"),
                    loc("气体 / 瓶壁两节点模型，估算充气升温和冷却后的压力；瓶内换热用 Woodfield–Monde–Mitsutake 关联式，充气中可按实测校准。"),
                    "Woodfield, Monde & Mitsutake, J. Thermal Sci. Tech. 2 (2007)",
                ),
                Triple(
                    loc("水密度与海拔"),
                    loc("淡水 1000、海水 1025、EN 13319 1020 kg/m³；海拔气压按标准大气公式。"),
                    loc("EN 13319；国际标准大气（ISA）"),
                ),
            )
            // Destructures each Triple into its three lines, drawn with falling emphasis: semibold
            // title, secondary detail, small source.
            algorithms.forEach { (title, detail, source) ->
                row {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Text(title, fontWeight = FontWeight.SemiBold)
                        Text(detail, color = AppColors.secondary, fontSize = 15.sp)
                        Text(source, color = AppColors.secondary, fontSize = 12.sp)
                    }
                }
            }
        }

        FormSection(title = loc("技术支持 / 致谢")) {
            row { DetailRow(loc("Shearwater"), loc("感谢 Shearwater 延时减压模型、气体密度限制和重复潜水减压方式的公开资料，本 App 实现独立 Swift / Kotlin 版本。")) }
        }
    }
}

/** The app icon at the top of the about page. */
@Composable
private fun AppLogo() {
    Image(painterResource(R.drawable.app_logo), null, Modifier.size(96.dp))
}

/**
 * Title above a secondary-colored detail. It uses the same padding as the algorithm rows, so both
 * kinds line up inside a FormSection.
 */
@Composable
fun DetailRow(title: String, detail: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(title, fontWeight = FontWeight.SemiBold)
        Text(detail, color = AppColors.secondary, fontSize = 15.sp)
    }
}

// ---- 通用设置 ----

@Composable
fun GeneralSettingsView(onBack: () -> Unit) {
    // These are the live settings: every setter below takes effect at once, with no save step and
    // no discard check.
    val app = LocalApp.current.settings
    val router = LocalApp.current.router
    BackHandler(onBack = onBack)
    AppScreen(title = loc("设置"), trailing = { BarButton(loc("完成"), primary = true, onClick = onBack) }) {
        FormSection(footer = loc("默认跟随系统语言。")) {
            row { languagePickerRow() }
        }
        // 单位：潜水计划和混气共用，数据始终以公制保存。
        val units = app.units
        FormSection(
            title = loc("单位"),
            footer = loc("潜水计划和混气共用。数据始终以公制保存，单位只影响显示和输入。修改任一单项即为「自定义」。"),
        ) {
            row { segmentedRowBody(units, app) }
            row {
                // Each unit row saves a copy of units with its one unit changed. Changing any one
                // of them marks the set as custom, as the footer tells the user.
                DepthUnitPicker(units, app)
            }
            row {
                TemperatureUnitPicker(units, app)
            }
            row {
                PressureUnitPicker(units, app)
            }
            row {
                // Setting the volume also moves the gas volume unit, liters or cubic feet.
                VolumeUnitPicker(units, app)
            }
            row { WeightUnitPicker(units, app) }
        }
        FormSection {
            // Pushing onto router.sheets opens the page on top of this one; going back pops it.
            row { GeneralSettingsCylinderSpecRow(router)() }
            row { GeneralSettingsCcrBrandRow(router)() }
            row { LabelRow(loc("关于"), showChevron = true, action = { router.sheets.push { HomeViewAboutSheet(router)() } }) }
        }
    }
}

// ---- Deco Planner 设置 ----

/** The planner screens' settings button: the planner settings open as a sheet and leaving pops it. */
fun openPlannerSettings(router: Router) {
    router.sheets.push { SettingsView(onBack = { router.sheets.pop() }) }
}

@Composable
fun SettingsView(onBack: () -> Unit) {
    val app = LocalApp.current.settings
    // JSON 深拷贝，编辑不污染实时 settings
    val settings = app.planner
    // remember has no keys, so the copy is made once when the screen opens. Encoding and decoding
    // gives an object separate from app.planner, so the changed copies the rows below write into p
    // never reach the live settings before save.
    val p = remember {
        val text = diveJson.encodeToString(PlannerSettings.serializer(), settings)
        mutableStateOf(diveJson.decodeFromString(PlannerSettings.serializer(), text))
    }
    // Altitude is stored on the app settings, not in PlannerSettings, so it is edited in its own
    // state and counted separately in the dirty check.
    val altitude = remember { mutableStateOf(app.altitude) }
    // Dirty if the edited copy differs from the live planner by != or the altitude has changed.
    // For example, moving altitude from 0 to 10 m and back to 0 clears the flag again.
    val leave = DiscardGuard(dirty = p.value != app.planner || altitude.value != app.altitude, onLeave = onBack)

    AppScreen(
        title = loc("Deco Planner 设置"),
        onBack = leave,
        trailing = {
            BarButton(loc("保存"), primary = true) {
                // Writes the planner copy and the altitude in one update call, then leaves through
                // onBack directly, skipping the discard check.
                app.update(planner = p.value, altitude = altitude.value)
                onBack()
            }
        },
    ) {
        FormSection(title = loc("环境")) {
            row { SettingsAltitudeRow(app, altitude, p)() }
            // Given the edited copy, so it follows the unsaved altitude.
            row { SettingsSurfacePressureRow(p)() }
        }

        FormSection(
            title = loc("计划通用设置"),
            footer = loc("GF、RMV、ppO₂ 范围、水体、升降速率和最后一站在各个 OC Profile 中设置。"),
        ) {
            row { DecoModelPickerContent(p)() }
            // Gets the app settings as well, for the depth unit.
            row { DepthLimitRowContent(app, p)() }
            row { NarcoticToggleContent(p)() }
            row { MaxDensityOcContent(p)() }
            row { MaxDensityCcContent(p)() }
            row { SettingsGasSwitchRow(p)() }
            row { SettingsLevelTimeRow(p)() }
        }

        FormSection(
            footer = loc("算法：Bühlmann ZHL-16C + 梯度因子；CCR 恒定设定点。仅供参考，请交叉验证。"),
        ) {
            // Resets the edited copy and altitude only; saving makes it stick.
            row { ResetDefaultsContent(p, altitude)() }
        }
    }
}

// ---- 气瓶规格表 ----

@Composable
fun CylinderSpecTableView(onBack: () -> Unit) {
    val state = LocalApp.current
    val library = state.library
    val router = state.router
    BackHandler(onBack = onBack)
    // Holds the spec waiting for delete confirmation; null means no dialog is shown.
    var deleting by remember { mutableStateOf<CylinderSpec?>(null) }
    AppScreen(title = loc("气瓶规格"), onBack = onBack) {
        FormSection(
            title = loc("自定义"),
            footer = loc("自定义规格排在内置规格前面。名称可在气瓶的「规格」中直接输入。长按删除。"),
        ) {
            // User specs come first. A tap opens the editor on that spec and a long press only
            // arms the delete dialog.
            library.userSpecs.forEach { spec ->
                row {
                    SpecSummaryRow(
                        state.settings,
                        spec,
                        onLongClick = { deleting = spec },
                        onClick = { router.sheets.push { SpecEditor(spec) { router.sheets.pop() } } },
                    )
                }
            }
            row {
                LabelRow(loc("新建规格"), showChevron = true, action = {
                    router.sheets.push { SpecEditor(CylinderSpec(name = "", waterVolume = 12.0, workingPressure = 232.0)) { router.sheets.pop() } }
                })
            }
        }
        // Built-in specs are grouped into one section per brand, in order of first appearance,
        // because distinct keeps the first occurrence. These rows get no handlers, so they cannot
        // be opened or deleted.
        CylinderSpec.builtIn.map { it.brand }.distinct().forEach { brand ->
            FormSection(title = brandTitle(brand)) {
                CylinderSpec.builtIn.filter { it.brand == brand }.forEach { spec ->
                    row { SpecSummaryRow(state.settings, spec, includeBrand = false) }
                }
            }
        }
        // A section with an empty body, used only to show the footer text about typed-in names.
        FormSection(
            footer = loc("另可直接输入 LPxx（182 bar）、HPxx（237 bar）、Sxx / ALxx（207 bar），按额定 cu ft 用理想气体换算水容积（近似）；或输入升数，如 12 L；前缀 2× 表示双瓶。没有厂商浮力数据的规格按材质估算（不含瓶阀）。"),
        ) {}
    }
    // Drawn outside AppScreen. Removal filters userSpecs by id, so every user spec with that id is
    // dropped.
    deleting?.let { spec ->
        ConfirmDialog(
            title = loc("删除规格？"),
            message = locTokens(spec.displayName),
            confirm = loc("删除"),
            onConfirm = { library.setUserSpecs(library.userSpecs.filter { it.id != spec.id }) },
            onDismiss = { deleting = null },
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SpecSummaryRow(
    app: AppSettings,
    spec: CylinderSpec,
    /** 名称是否带品牌（规格表里按品牌分组时省略品牌避免重复） */
    includeBrand: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null || onLongClick != null) {
                    // Clicks are attached only when a handler exists, so read-only rows get no
                    // click feedback. onClick is wrapped because combinedClickable needs a
                    // non-null click lambda.
                    Modifier.combinedClickable(onLongClick = onLongClick, onClick = { onClick?.invoke() })
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Without the brand, name and variant are joined and empty parts skipped. For example,
            // "AL80" with an empty variant gives "AL80"; if both are empty, the unnamed label is
            // shown.
            val name = if (includeBrand) spec.displayName
            else listOf(spec.name, spec.variant).filter { it.isNotEmpty() }.joinToString(" ")
            Text(locTokens(name.ifEmpty { loc("未命名") }), Modifier.weight(1f))
            if (cylinderBrandLogo(spec) != null) {
                Spacer(Modifier.width(8.dp))
                CylinderBrandLogo(spec, size = 16.dp)
            }
        }
        // Null when the spec has no buoyancy data; the null is then dropped from parts below.
        val f = spec.buoyancy?.let { b ->
            locf("空 %@ / 满 %@", app.buoyancy(b.empty), app.buoyancy(b.full))
        }
        // Each part is optional apart from the volume, pressure and material. For example, a 12 L
        // spec with no weight or buoyancy shows "12.0 L · <pressure> · <material>".
        val parts = listOf(
            "%.1f L".format(spec.waterVolume),
            app.pressure(spec.workingPressure),
            spec.material.title,
            spec.emptyWeight?.let { app.weight(it) },
            f,
        ).filterNotNull()
        Text(parts.joinToString(" · "), color = AppColors.secondary, fontSize = 12.sp)
    }
}

// ---- 气瓶规格编辑 ----

@Composable
fun SpecEditor(initial: CylinderSpec, onBack: () -> Unit) {
    val app = LocalApp.current.settings
    val library = LocalApp.current.library
    // The same round-trip copy as the planner editor. initial is never changed, so the dirty check
    // compares c.value with it.
    val c = remember {
        val text = diveJson.encodeToString(CylinderSpec.serializer(), initial)
        mutableStateOf(diveJson.decodeFromString(CylinderSpec.serializer(), text))
    }
    // Edited on its own and counted in the dirty check apart from the field values.
    val hasBuoyancy = remember { mutableStateOf(initial.hasManufacturerBuoyancy) }
    // Saving needs a name that is not blank and a water volume above zero; a volume of 0 keeps the
    // button disabled.
    val saveEnabled = c.value.name.isNotBlank() && c.value.waterVolume > 0
    val leave = DiscardGuard(dirty = c.value != initial || hasBuoyancy.value != initial.hasManufacturerBuoyancy, onLeave = onBack)
    // Weight unit used as the suffix for the weight and buoyancy fields.
    val u = app.units.weight

    AppScreen(
        title = loc("规格"),
        onBack = leave,
        trailing = {
            SpecEditorSaveButton(saveEnabled, library, onBack, c, hasBuoyancy)
        },
    ) {
        // Each row writes a changed copy into c, so the fields and the dirty flag recompose.
        FormSection(title = loc("名称")) {
            row { SpecEditorBrandField(c) }
            row { SpecEditorNameField(c) }
            row { SpecEditorVariantField(c) }
        }
        FormSection(title = loc("数据")) {
            row { SpecEditorWaterVolumeField(c) }
            row { SpecEditorPressureRow(app, c) }
            row { SpecEditorMaterialRow(c)() }
            row { SpecEditorEmptyWeightRow(u, c)() }
        }
        FormSection(title = loc("浮力")) {
            row { SpecEditorBuoyancyToggle(hasBuoyancy)() }
            if (hasBuoyancy.value) {
                row { SpecEditorBuoyancyEmptyRow(u, c)() }
                row { SpecEditorBuoyancyFullRow(u, c)() }
            } else {
                // With the toggle off, the estimate from c.value.buoyancy is shown read-only. If
                // that value is null, the row is left out.
                c.value.buoyancy?.let { b -> row { SpecEditorBuoyancyLabelRow(app, b)() } }
            }
        }
    }
}
