/*
 * Shows the finished state of a live blend session. It has a success banner with the analysed gas
 * and the final pressure against the target, an editable final-analysis panel, and a list of the
 * supplies that were drawn down. The caller owns the final O₂ and He values, so this composable
 * changes them only through onO2 and onHe.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.Gas
import com.rendavan.divekit.InputRange
import kotlin.math.roundToLong

@Composable
private fun DoneSection(
    app: AppSettings,
    session: LiveBlendSession,
    finalO2: Double,
    finalHe: Double,
    onO2: (Double) -> Unit,
    onHe: (Double) -> Unit,
) {
    val lastStep = session.steps.lastOrNull()
    // If the session recorded no steps, the planned mix falls back to the problem's target gas.
    val afterGas = lastStep?.plan?.mixAfter ?: session.problem.targetGas
    // Prefill the final analysis with the planned mix, rounded to 0.1 %.
    LaunchedEffect(Unit) {
        // For example, 0.3214 × 1000 = 321.4, which rounds to 321 and then divides to 32.1.
        onO2((afterGas.o2 * 1000).roundToLong() / 10.0)
        onHe((afterGas.he * 1000).roundToLong() / 10.0)
    }
    Column(
        modifier = Modifier.fillMaxWidth().background(AppColors.success.copy(alpha = 0.15f), RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("✓ " + loc("充完了"), color = AppColors.success, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The banner pill follows the user's entered O₂ and He values, not the planned mix
            // shown in the panel below.
            val og = InputRange.gas(finalO2, finalHe)
            GasPill(Gas.trimix(og.first, og.second), large = true)
        }
        Text(locf("冷却后预计 %@ · 目标 %@", app.p1(session.finalPressure), app.p1n(session.problem.targetPressure)), fontSize = 15.sp)
    }

    BlendPanel {
        Row(verticalAlignment = Alignment.Top) {
            Text(loc("最终分析"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(locf("方案 %@", afterGas.badge), color = AppColors.secondary, fontSize = 15.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            ValueBox("O₂ %", finalO2, 0.0..100.0, onO2)
            ValueBox("He %", finalHe, 0.0..100.0, onHe)
        }
        Caption(loc("凉透后再读一次表压，可以让这只瓶子的模型更准。"))
    }

    // Non-compressor supplies whose pressure dropped during the blend: name, start, end.
    val used = session.supplies.mapNotNull { sup ->
        val original = session.problem.supplies.firstOrNull { it.id == sup.id }
        // Drops of 0.05 or less are treated as unchanged, so 200 → 199.97 is omitted. Supplies
        // with no matching id in the original problem are also skipped.
        if (sup.isCompressor || original == null || original.pressure - sup.pressure <= 0.05) null
        else Triple(sup.name, original.pressure, sup.pressure)
    }
    // The whole panel is hidden when no supply was drawn down.
    if (used.isNotEmpty()) {
        BlendPanel(padding = 12.dp) {
            Text(loc("气源剩余"), color = AppColors.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            used.forEach { (name, start, end) ->
                Row(verticalAlignment = Alignment.Top) {
                    Text(supplyTitle(name), fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text("${app.p1n(start)} → ${app.p1(end)}", fontSize = 15.sp)
                }
            }
        }
    }
}
