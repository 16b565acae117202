/*
 * Shrinks the runtime table uniformly when its full width exceeds the space available, then draws
 * its rows under that scale. invoke reads maxWidth from the BoxWithConstraints scope, derives one
 * scale factor, and overrides LocalDensity for everything below it. Column widths, rows and
 * callbacks pass unchanged to RuntimeTableRows, along with a flag saying whether the scaled table
 * fits.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.rendavan.divekit.GasSwitchMark
import com.rendavan.divekit.ICDWarning
import com.rendavan.divekit.RuntimeRow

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
                fits, showUse, useHead, rows, gap, wDepth, wStop, wRun, wGas, wPp, wUse,
                switches, app, editable, onEdit, icd, overridden,
            )
        }
    }
}
