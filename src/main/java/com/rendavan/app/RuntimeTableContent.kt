/*
 * Renders a runtime table as composable lines sharing one set of column widths: a header, a
 * divider, then one line per runtime row, with any gas switch inserted as a highlighted line above
 * the row it belongs to. Switch lines carry an edit click, an override tint on the gas cell and a
 * warning flag derived from the ICD list.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rendavan.divekit.GasSwitchMark
import com.rendavan.divekit.GasSwitchRows
import com.rendavan.divekit.ICDWarning
import com.rendavan.divekit.RuntimeFormat
import com.rendavan.divekit.RuntimeRow
import com.rendavan.divekit.format

import kotlin.math.abs

/**
 * Callers build an instance and call it like a composable; the widths and gap are passed unchanged
 * to every Line so all cells stay aligned with the header.
 */
private class RuntimeTableRows(
    private val fits: Boolean,
    private val showUse: Boolean,
    private val useHead: String,
    private val rows: List<RuntimeRow>,
    private val gap: Dp,
    private val wDepth: Dp,
    private val wStop: Dp,
    private val wRun: Dp,
    private val wGas: Dp,
    private val wPp: Dp,
    private val wUse: Dp,
    private val switches: List<GasSwitchMark>,
    private val app: AppSettings,
    private val editable: (GasSwitchMark) -> Boolean,
    private val onEdit: ((GasSwitchMark) -> Unit)?,
    private val icd: List<ICDWarning>,
    private val overridden: (GasSwitchMark) -> Boolean,
) {
    @Composable operator fun invoke() {
        // When the table does not fit, the whole table scrolls sideways as one block, so the
        // header and rows move together.
        val hScroll = if (fits) Modifier else Modifier.horizontalScroll(rememberScrollState())
        Box(modifier = hScroll, contentAlignment = Alignment.TopStart) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val secondary = AppColors.secondary
                // The use header is null whenever showUse is false, and every row below follows
                // the same rule for its last argument.
                Line(gap, wDepth, wStop, wRun, wGas, wPp, wUse, {},
                    loc("深度"), false,
                    loc("停留"),
                    loc("运行"),
                    { Text(loc("气体"), color = secondary) },
                    "ppO₂",
                    { RuntimeTableHeaderWarn(secondary) },
                    useHead.takeIf { showUse },
                    color = secondary, mono = true)
                HorizontalDivider(thickness = 0.5.dp, color = AppColors.separator)
                rows.forEachIndexed { index, row ->
                    // A gas switch is shown as an extra line just above the row it precedes
                    switches.firstOrNull { it.beforeRow == index }?.let { sw ->
                        val isSp = sw.kind is GasSwitchMark.Kind.Setpoint
                        // Both the predicate and a non-null callback are required, which also
                        // guards the clickable below.
                        val canEdit = editable(sw) && onEdit != null
                        // The depth match uses a half-unit tolerance: a warning at 20.3 against a
                        // switch at 20.0 gives 0.3 and matches, while 20.6 gives 0.6 and does not.
                        val hasIcd = icd.any {
                            abs(it.depth - sw.depth) < 0.5 && it.to == sw.gas
                        }
                        Line(gap, wDepth, wStop, wRun, wGas, wPp, wUse, {},
                            app.depth(sw.depth), canEdit, getTableLabel(sw),
                            tableRuntime(sw, "′"),
                            { RuntimeTableSwitchLabel(isSp, sw) },
                            format("%.2f", sw.ppO2),
                            { RuntimeTableSwitchWarn(hasIcd) },
                            if (showUse) "" else null,
                            color = Color.White,
                            mono = true,
                            gasColor = if (overridden(sw)) AppColors.accent else Color.White,
                            pColor = AppColors.accent,
                            modifier = Modifier
                                .background(AppColors.accent.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
                                .then(if (canEdit) Modifier.clickable { onEdit?.invoke(sw) } else Modifier)
                                .padding(vertical = 4.dp))
                    }
                    // The use cell shows a dash when gasLiters is null; stop rows are the only
                    // rows drawn without mono.
                    Line(gap, wDepth, wStop, wRun, wGas, wPp, wUse, { RuntimeTableRowMark(row) },
                        app.depth(row.depth), false, stopText(row), runText(row),
                        { RuntimeTableRowGas(row) },
                        format("%.2f", row.ppO2),
                        { RuntimeTableRowWarn(row) },
                        if (showUse) row.gasLiters?.let { app.gasAmount(it) } ?: "—" else null,
                        color = Color.White, mono = row.kind != RuntimeRow.Kind.stop)
                }
            }
        }
    }
}

/*
 * Shrinks the runtime table uniformly when its full width exceeds the space available, then draws
 * its rows under that scale. invoke reads maxWidth from the BoxWithConstraints scope, derives one
 * scale factor, and overrides LocalDensity for everything below it. Column widths, rows and
 * callbacks pass unchanged to RuntimeTableRows, along with a flag saying whether the scaled table
 * fits.
 */
/**
 * 运行表内容：可用宽度不足时按 available/total 整体等比缩小（最多压到 0.7）。
 */
private class RuntimeTableContent(
    private val total: Float,
    private val showUse: Boolean,
    private val useHead: String,
    private val rows: List<RuntimeRow>,
    private val gap: Float,
    private val wDepth: Float,
    private val wStop: Float,
    private val wRun: Float,
    private val wGas: Float,
    private val wPp: Float,
    private val wUse: Float,
    private val switches: List<GasSwitchMark>,
    private val app: AppSettings,
    private val editable: (GasSwitchMark) -> Boolean,
    private val onEdit: (GasSwitchMark) -> Unit,
    private val icd: List<ICDWarning>,
    private val overridden: (GasSwitchMark) -> Boolean,
) {
    /**
     * Example: total 400 and maxWidth 300 give a scale of 0.75. maxWidth 200 gives 0.5, which is
     * clamped up to 0.7, so the table still overflows. Any maxWidth of 400 or more gives 1.0.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // 等比缩放（available/total clamp 0.7..1.0）：不压或最多轻压。
        val fitScale = (maxWidth.value / total).coerceIn(0.7f, 1.0f)
        // Scaling density shrinks both dp sizes and sp text, since both convert to pixels through
        // it; fontScale is carried over unchanged.
        val baseDensity = LocalDensity.current
        // False only when even the 0.7 floor leaves the table too wide, as with 280 against 200.5;
        // the 0.5dp allowance absorbs rounding.
        val fits = (total * fitScale).dp <= maxWidth + 0.5.dp
        CompositionLocalProvider(
            LocalDensity provides Density(baseDensity.density * fitScale, baseDensity.fontScale),
        ) {
            // Widths stay in unscaled units here; the provided density does all the shrinking.
            RuntimeTableRows(
                fits, showUse, useHead, rows, gap.dp, wDepth.dp, wStop.dp, wRun.dp, wGas.dp, wPp.dp, wUse.dp,
                switches, app, editable, onEdit, icd, overridden,
            )()
        }
    }
}

/**
 * The runtime table of a computed plan: column widths, the gas switches found between its rows,
 * and a use column only when the rows carry gas volumes. A switch line is tappable when
 * [hasSwitch] accepts it, and its gas reads in the accent colour when [hasUserPoint] does.
 */
@Composable
fun RuntimeTable(
    app: AppSettings,
    rows: List<RuntimeRow>,
    icd: List<ICDWarning>,
    hasSwitch: (GasSwitchMark) -> Boolean,
    hasUserPoint: (GasSwitchMark) -> Boolean,
    onSwitchTap: (GasSwitchMark) -> Unit,
) {
    val showUse = rows.any { it.gasLiters != null }
    // Column widths in dp; the mark and warning columns are 16 each.
    val gap = 6f
    val wDepth = 52f
    val wStop = 40f
    val wRun = 44f
    val wGas = 84f
    val wPp = 40f
    val wUse = 56f
    val total = 16f + wDepth + wStop + wRun + wGas + wPp + 16f + gap * 6 + (if (showUse) wUse + gap else 0f)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        with(
            RuntimeTableContent(
                total, showUse, loc("用气"), rows, gap, wDepth, wStop, wRun, wGas, wPp, wUse,
                GasSwitchRows.marks(rows), app, hasSwitch, onSwitchTap, icd, hasUserPoint,
            ),
        ) { invoke() }
    }
}

/** One line of the table; every cell gets its column's width, so all lines align with the header. */
@Composable
private fun Line(
    gap: Dp, wDepth: Dp, wStop: Dp, wRun: Dp, wGas: Dp, wPp: Dp, wUse: Dp,
    mark: @Composable () -> Unit,
    depth: String,
    editable: Boolean,
    stop: String,
    run: String,
    gas: @Composable () -> Unit,
    pp: String,
    warn: @Composable () -> Unit,
    use: String?,
    color: Color,
    mono: Boolean,
    gasColor: Color = color,
    pColor: Color = color,
    modifier: Modifier = Modifier,
) {
    val family = if (mono) FontFamily.Monospace else FontFamily.Default
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(16.dp), contentAlignment = Alignment.Center) { mark() }
        // An editable switch reads its depth in the accent colour.
        Text(depth, Modifier.width(wDepth), color = if (editable) AppColors.accent else color, fontSize = 13.sp, fontFamily = family, maxLines = 1, textAlign = TextAlign.End)
        Text(stop, Modifier.width(wStop), color = color, fontSize = 13.sp, fontFamily = family, maxLines = 1, textAlign = TextAlign.End)
        Text(run, Modifier.width(wRun), color = color, fontSize = 13.sp, fontFamily = family, maxLines = 1, textAlign = TextAlign.End)
        Box(Modifier.width(wGas), contentAlignment = Alignment.CenterStart) {
            CompositionLocalProvider(LocalContentColor provides gasColor) { gas() }
        }
        Text(pp, Modifier.width(wPp), color = pColor, fontSize = 13.sp, fontFamily = family, maxLines = 1, textAlign = TextAlign.End)
        Box(Modifier.width(16.dp), contentAlignment = Alignment.Center) { warn() }
        if (use != null) Text(use, Modifier.width(wUse), color = color, fontSize = 13.sp, fontFamily = family, maxLines = 1, textAlign = TextAlign.End)
    }
}

@Composable
private fun RuntimeTableHeaderWarn(color: Color) {
    Text("⚠", color = color, fontSize = 11.sp)
}

/** A setpoint switch reads its setpoint change, a gas switch the gas it goes to. */
@Composable
private fun RuntimeTableSwitchLabel(isSp: Boolean, sw: GasSwitchMark) {
    Text(if (isSp) sw.setpointLabel ?: "" else "→ " + sw.gas.badge, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

@Composable
private fun RuntimeTableSwitchWarn(hasIcd: Boolean) {
    if (hasIcd) Text("⚠", color = AppColors.caution, fontSize = 11.sp)
}

/** The row's phase: ↓ descent, → travel and level, ↑ ascent, ■ stop, ⛑ bailout. */
@Composable
private fun RuntimeTableRowMark(row: RuntimeRow) {
    val mark = when (row.kind) {
        RuntimeRow.Kind.descent -> "↓"
        RuntimeRow.Kind.travel, RuntimeRow.Kind.level -> "→"
        RuntimeRow.Kind.ascent -> "↑"
        RuntimeRow.Kind.stop -> "■"
        RuntimeRow.Kind.bailout -> "⛑"
    }
    Text(mark, color = AppColors.secondary, fontSize = 11.sp)
}

/** Loop rows show their setpoint, open-circuit rows the gas breathed. */
@Composable
private fun RuntimeTableRowGas(row: RuntimeRow) {
    if (row.isLoop) Text(row.setpoint?.let { format("SP %.2f", it) } ?: "CC", color = Color.White, fontSize = 13.sp, maxLines = 1)
    else GasPill(row.gas, compact = true)
}

@Composable
private fun RuntimeTableRowWarn(row: RuntimeRow) {
    if (row.ppO2 > 1.6 + 1e-9) Text("⚠", color = AppColors.danger, fontSize = 11.sp)
}

/** The stop column of a switch line names the kind of switch. */
private fun getTableLabel(sw: GasSwitchMark): String = when (sw.kind) {
    is GasSwitchMark.Kind.GasChange -> loc("换气")
    is GasSwitchMark.Kind.Setpoint -> "SP"
    is GasSwitchMark.Kind.Bailout -> loc("逃生")
}

private fun tableRuntime(sw: GasSwitchMark, suffix: String): String = "${RuntimeFormat.clock(sw.runtime)}$suffix"

/** Stops read their stop minutes and levels their minutes; transit rows leave the cell empty. */
private fun stopText(row: RuntimeRow): String = when (row.kind) {
    RuntimeRow.Kind.stop -> "${RuntimeFormat.stop(row.stopMinutes)}′"
    RuntimeRow.Kind.level -> "${RuntimeFormat.duration(row.minutes)}′"
    else -> ""
}

private fun runText(row: RuntimeRow): String = "${RuntimeFormat.clock(row.runtime)}′"

/** The summary of a plan in one line of label / value columns. */
@Composable
fun RuntimeSummaryLine(items: List<SummaryItem>) {
    Row(Modifier.fillMaxWidth().background(AppColors.card, RoundedCornerShape(10.dp)).padding(vertical = 8.dp)) {
        items.forEach { item ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(item.label, color = AppColors.secondary, fontSize = 11.sp, maxLines = 1)
                FitText(item.value, 14f, minFontSize = 9f, color = item.tint, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
