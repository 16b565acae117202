/*
 * The shared form kit the screens are built from: a screen scaffold with a top bar, grouped
 * sections of card rows with separators, and the rows themselves (labels, actions, pickers,
 * toggles, text and number fields in the display units), plus dialogs, gas pills and buttons.
 * Number fields edit live: each parsable keystroke is clamped into the row's range (in stored
 * units) and handed to the callback, and the text is reformatted from the value when the field
 * loses focus.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.GFPair
import com.rendavan.divekit.Gas
import com.rendavan.divekit.GasVolumeUnit
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.TankColor
import java.util.Locale

// MARK: - 页面骨架

/**
 * Screen scaffold: a top bar (back arrow when [onBack] is given, leading icon, title, trailing
 * actions), the content in a scrolling column, and an optional bar at the bottom.
 * [body] is drawn before [content].
 */
@Composable
fun AppScreen(
    title: String,
    onBack: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    body: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Surface(Modifier.fillMaxSize(), color = AppColors.background, contentColor = Color.White) { Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) BackButton(onBack)
            if (leading != null) Box(Modifier.padding(horizontal = 8.dp)) { leading() }
            if (onBack == null && leading == null) Spacer(Modifier.width(12.dp))
            Text(
                title, Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (trailing != null) Row(verticalAlignment = Alignment.CenterVertically) { trailing() }
        }
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            body?.invoke(this)
            content()
            Spacer(Modifier.height(AppLayout.sectionSpacing))
        }
        footer?.invoke()
    } }
}

/** Back arrow; without [onClick] it leaves the module for the home pane, like system back at a tab root. */
@Composable
fun BackButton(onClick: (() -> Unit)? = null) {
    val action = onClick ?: LocalApp.current.router.let { router -> { router.module = null } }
    IconButton(onClick = action) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, loc("返回"), tint = AppColors.accent)
    }
}

@Composable
fun SettingsButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(Icons.Default.Settings, loc("设置"), tint = AppColors.accent) }
}

/** Top-bar text button; [primary] sets it in semibold. */
@Composable
fun BarButton(
    label: String,
    enabled: Boolean = true,
    primary: Boolean = false,
    destructive: Boolean = false,
    onClick: () -> Unit = {},
) {
    TextButton(onClick = onClick, enabled = enabled) {
        Text(
            label,
            color = if (!enabled) AppColors.tertiary else if (destructive) AppColors.danger else AppColors.accent,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** Full-width style filled button in the accent colour. */
@Composable
fun AccentButton(title: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent, contentColor = AppColors.onAccent),
    ) { Text(title, fontWeight = FontWeight.SemiBold) }
}

// MARK: - 分组

/**
 * A grouped section: optional header [title], the rows that
 * [content] adds through `row { }` on a card with separators between them, and an optional footer.
 * Inline, so a recomposition that adds or drops rows also redraws the card.
 */
@Composable
internal inline fun FormSection(
    title: String? = null,
    footer: String? = null,
    content: @Composable SectionScope.() -> Unit,
) {
    val rows = SectionScope().apply { content() }.rows
    Column(Modifier.fillMaxWidth().padding(horizontal = AppLayout.inset).padding(top = AppLayout.sectionSpacing)) {
        title?.let {
            Text(it, Modifier.padding(start = 16.dp, bottom = 6.dp), color = AppColors.secondary, fontSize = 13.sp)
        }
        if (rows.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(AppColors.card)) {
                rows.forEachIndexed { i, row ->
                    if (i > 0) HorizontalDivider(Modifier.padding(start = 16.dp), 0.5.dp, AppColors.separator)
                    row()
                }
            }
        }
        footer?.let {
            Text(it, Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp), color = AppColors.secondary, fontSize = 12.sp)
        }
    }
}

/** One padded card row laying out [content] in a Row. Tapping runs [onClick]; the section draws the separators. */
@Composable
fun FormRow(
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit = {},
) {
    val tap = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).then(tap).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

/** Label on the left and a read-only value on the right. */
@Composable
fun LabelRow(
    label: String,
    value: String? = null,
    valueColor: Color = AppColors.secondary,
    showChevron: Boolean = false,
    action: (() -> Unit)? = null,
) {
    FormRow(onClick = action) {
        Text(label, Modifier.weight(1f))
        value?.let { Text(it, color = valueColor, textAlign = TextAlign.End) }
        if (showChevron) DisclosureChevron()
    }
}

@Composable
fun LabeledContent(label: String, value: String) = LabelRow(label, value)

/** A tappable text row in the action colour, greyed while disabled. */
@Composable
fun ActionRow(
    label: String,
    color: Color = AppColors.accent,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    FormRow(onClick = if (enabled) onClick else null) {
        Text(label, color = if (enabled) color else AppColors.tertiary)
    }
}

@Composable
fun DisclosureChevron() {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = AppColors.tertiary)
}

@Composable
fun Caption(text: String, color: Color = AppColors.secondary) {
    Text(text, color = color, fontSize = 12.sp)
}

@Composable
fun EmptyState(title: String, message: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(message, color = AppColors.secondary, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/** One line of text that shrinks from [fontSize] down to [minFontSize] until it fits. */
@Composable
fun FitText(
    text: String,
    fontSize: Float,
    modifier: Modifier = Modifier,
    minFontSize: Float = fontSize,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
) {
    var size by remember(text, fontSize) { mutableFloatStateOf(fontSize) }
    Text(
        text, modifier, color = color, fontSize = size.sp, fontWeight = fontWeight, maxLines = 1, softWrap = false,
        onTextLayout = { if (it.hasVisualOverflow && size > minFontSize) size = maxOf(minFontSize, size - 1f) },
    )
}

/** A small rounded label of the gas in its tank colour. */
@Composable
fun GasPill(
    gas: Gas,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    large: Boolean = false,
    showIcon: Boolean = false,
) {
    val color = TankColor.of(gas)
    Row(
        modifier.background(color.color, RoundedCornerShape(6.dp))
            .padding(horizontal = if (compact) 6.dp else 8.dp, vertical = if (large) 6.dp else 3.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showIcon) Text("● ", color = color.textColor, fontSize = 10.sp)
        Text(
            if (compact) gas.shortBadge else gas.badge, color = color.textColor, maxLines = 1,
            fontSize = if (large) 17.sp else if (compact) 12.sp else 14.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

// MARK: - 选择

/** Label and the current choice; a tap opens a menu of [options]. */
@Composable
fun <T> PickerRow(
    label: String,
    options: List<T>,
    selected: T,
    fmt: (T) -> String = { it.toString() },
    onSelect: (T) -> Unit = {},
) {
    var open by remember { mutableStateOf(false) }
    FormRow(onClick = { open = true }) {
        Text(label, Modifier.weight(1f))
        Box {
            Text(fmt(selected), Modifier.testTag(label), color = AppColors.secondary)
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { o ->
                    DropdownMenuItem(
                        text = { Text(fmt(o), color = if (o == selected) AppColors.accent else Color.White) },
                        onClick = { open = false; onSelect(o) },
                    )
                }
            }
        }
    }
}

/** Equal-width segments; the chosen one is filled with the accent colour. */
@Composable
fun <T> Segmented(
    options: List<T>,
    selected: T,
    label: ((T) -> String)? = null,
    onSelect: (T) -> Unit,
) {
    val name: (T) -> String = label ?: { it.toString() }
    Row(Modifier.fillMaxWidth().background(AppColors.inputFill, RoundedCornerShape(8.dp)).padding(2.dp)) {
        options.forEach { o ->
            val on = o == selected
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(7.dp))
                    .background(if (on) AppColors.accent else Color.Transparent)
                    .clickable { onSelect(o) }.padding(vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(name(o), color = if (on) AppColors.onAccent else Color.White, fontSize = 14.sp, maxLines = 1)
            }
        }
    }
}

@Composable
fun SegmentedRow(content: @Composable RowScope.() -> Unit) = FormRow(content = content)

/** Label and a switch. */
@Composable
fun ToggleRow(
    label: String,
    value: Boolean,
    onCheckedChange: ((Boolean) -> Unit)? = null,
) {
    FormRow {
        Text(label, Modifier.weight(1f))
        Switch(
            checked = value,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag(label),
        )
    }
}

// MARK: - 输入

/** Label and a single-line text field; `hint` is its placeholder (and its tag when there is no label). */
@Composable
fun TextFieldRow(
    label: String? = null,
    value: String,
    hint: String? = null,
    onValueChange: (String) -> Unit,
) {
    val shownHint = hint ?: ""
    FormRow {
        if (label != null) Text(label, Modifier.padding(end = 12.dp))
        BasicTextField(
            value, onValueChange, Modifier.weight(1f).testTag(label ?: shownHint),
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp, textAlign = if (label != null) TextAlign.End else TextAlign.Start),
            singleLine = true, cursorBrush = SolidColor(AppColors.accent),
            decorationBox = { inner ->
                Box(contentAlignment = if (label != null) Alignment.CenterEnd else Alignment.CenterStart) {
                    if (value.isEmpty() && shownHint.isNotEmpty()) Text(shownHint, color = AppColors.tertiary, maxLines = 1)
                    inner()
                }
            },
        )
    }
}

private fun formatNumber(v: Double, decimals: Int): String = String.format(Locale.US, "%.${decimals}f", v)

/**
 * A number field that reports every parsable edit, clamped into [range]. While focused it shows
 * what is typed; otherwise the value formatted to [decimals].
 */
@Composable
fun LiveNumberField(
    value: Double,
    onValueChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    decimals: Int = 0,
    range: ClosedFloatingPointRange<Double>? = null,
    width: Dp = 80.dp,
    textAlign: TextAlign = TextAlign.End,
) {
    var focused by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf(formatNumber(value, decimals)) }
    BasicTextField(
        value = if (focused) text else formatNumber(value, decimals),
        onValueChange = { t ->
            text = t
            t.replace(',', '.').toDoubleOrNull()?.let { n -> onValueChange(range?.let { n.coerceIn(it) } ?: n) }
        },
        modifier = modifier.width(width)
            .background(AppColors.inputFill, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .onFocusChanged {
                if (it.isFocused && !focused) text = formatNumber(value, decimals)
                focused = it.isFocused
            },
        textStyle = TextStyle(color = Color.White, fontSize = 16.sp, textAlign = textAlign),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (decimals == 0) KeyboardType.Number else KeyboardType.Decimal),
        cursorBrush = SolidColor(AppColors.accent),
    )
}

/** Label, a live number field in display units and the unit; edits are converted back and clamped into [range]. */
@Composable
private fun UnitNumberRow(
    label: String,
    value: Double,
    unit: String,
    decimals: Int,
    range: ClosedFloatingPointRange<Double>?,
    toDisplay: (Double) -> Double = { it },
    fromDisplay: (Double) -> Double = { it },
    onChange: (Double) -> Unit,
) {
    FormRow {
        Text(label, Modifier.weight(1f))
        LiveNumberField(toDisplay(value), { d ->
            val v = fromDisplay(d)
            onChange(range?.let { v.coerceIn(it) } ?: v)
        }, Modifier.testTag(label), decimals)
        if (unit.isNotEmpty()) Text(unit, Modifier.padding(start = 6.dp), color = AppColors.secondary)
    }
}

/** A plain number row. */
@Composable
fun NumberRow(
    label: String,
    value: Double,
    unit: String = "",
    decimals: Int = 0,
    range: ClosedFloatingPointRange<Double>? = null,
    onValueChange: (Double) -> Unit,
) {
    UnitNumberRow(label, value, unit, decimals, range, onChange = onValueChange)
}

@Composable
fun PPO2Row(label: String, value: Double, range: ClosedFloatingPointRange<Double>, onChange: (Double) -> Unit) {
    UnitNumberRow(label, value, "", 2, range, onChange = onChange)
}

/** Low / high gradient factors in percent; moving one pushes the other to keep low below high. */
@Composable
fun GFRow(label: String, value: GFPair, onChange: (GFPair) -> Unit) {
    val low = Math.round(value.low * 100).toInt()
    val high = Math.round(value.high * 100).toInt()
    fun set(l: Int, h: Int, movedLow: Boolean) {
        val (a, b) = InputRange.gfPushed(l, h, movedLow)
        onChange(GFPair(a / 100.0, b / 100.0))
    }
    FormRow {
        Text(label, Modifier.weight(1f))
        LiveNumberField(low.toDouble(), { set(it.toInt(), high, true) }, Modifier.testTag("$label low"), width = 56.dp)
        Text("/", Modifier.padding(horizontal = 6.dp), color = AppColors.secondary)
        LiveNumberField(high.toDouble(), { set(low, it.toInt(), false) }, Modifier.testTag("$label high"), width = 56.dp)
    }
}

/** Breathing rate, stored in L/min and shown in the chosen gas volume unit per minute. */
@Composable
fun RMVRow(settings: AppSettings, label: String, value: Double, range: ClosedFloatingPointRange<Double>, onChange: (Double) -> Unit) {
    val u = settings.units.rmv
    UnitNumberRow(label, value, u.rateSymbol, if (u == GasVolumeUnit.liters) 0 else 2, range, u::display, u::toLiters, onChange)
}

/** Ascent / descent rate, stored in m/min and shown in the chosen depth unit per minute. */
@Composable
fun DepthRateRow(settings: AppSettings, label: String, value: Double, range: ClosedFloatingPointRange<Double>, onChange: (Double) -> Unit) {
    val u = settings.units.depth
    UnitNumberRow(label, value, u.rateSymbol, 0, range, u::display, u::toMeters, onChange)
}

/** A depth (or altitude) stored in metres, shown in the chosen depth unit. */
@Composable
fun DepthRow(
    app: AppSettings,
    label: String,
    depthMsw: Double,
    range: ClosedFloatingPointRange<Double>? = null,
    onChange: (Double) -> Unit,
) {
    val u = app.units.depth
    UnitNumberRow(label, depthMsw, u.symbol, 0, range, u::display, u::toMeters, onChange)
}

/** A pressure stored in bar, shown in the chosen pressure unit. */
@Composable
fun PressureRow(
    app: AppSettings,
    label: String,
    pressure: Double,
    range: ClosedFloatingPointRange<Double>? = null,
    onChange: (Double) -> Unit,
) {
    val u = app.units.pressure
    UnitNumberRow(label, pressure, u.symbol, 0, range, u::display, u::toBar, onChange)
}

/** The "压力" row with the default label. */
@Composable
fun PressureRow(app: AppSettings, pressure: Double, onChange: (Double) -> Unit) = PressureRow(app, loc("压力"), pressure, onChange = onChange)

/**
 * A stored quantity shown through [display] and read back through [input], clamped into [range]
 * in stored units.
 */
@Composable
fun QuantityRow(
    label: String,
    value: Double,
    unit: String,
    display: (Double) -> Double = { it },
    input: (Double) -> Double = { it },
    decimals: Int = 0,
    range: ClosedFloatingPointRange<Double>? = null,
    onValue: (Double) -> Unit,
) {
    UnitNumberRow(label, value, unit, decimals, range, display, input, onValue)
}

// MARK: - 对话框

/** Confirm / cancel alert; confirming runs the action and then dismisses. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String? = null,
    confirm: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = message?.let { { Text(it) } },
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) {
                Text(confirm ?: loc("好"), color = AppColors.danger)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(loc("取消")) } },
        containerColor = AppColors.cardRaised,
    )
}

/** The name a copy is offered under: the original name with a copy suffix. */
fun defaultCopyName(name: String): String = locf("%@ 副本", name)

/** Asks for the copy's name, starting from [default]. */
@Composable
fun CopyNameDialog(
    title: String,
    default: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf(default) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(name, { name = it }, Modifier.testTag(loc("名称")), label = { Text(loc("名称")) }, singleLine = true)
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name); onDismiss() }, enabled = name.isNotBlank()) { Text(loc("复制")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(loc("取消")) } },
        containerColor = AppColors.cardRaised,
    )
}
