/*
 * Kept out of the build: ProfileMetrics, moved here from PlanEditor.kt. It formats a ComputedPlan
 * (requiresDeco, bottomTime, decoTime, hasDeco(decoModel), isDecoStop, gasUsed, cylinderUsed) with
 * AppSettings.formatRuntime / volume and AppColors.elevated; none of these exists in the project,
 * and nothing calls ProfileMetrics (the plan editor shows PlanResultContent's summary instead).
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.SavedPlan

@Composable
private fun ProfileMetrics(plan: SavedPlan, computed: ComputedPlan, wpDecoObeyed: Boolean) {
    val s = LocalApp.current.settings
    // forced and notReached cannot both be true, and both are false when no deco is required.
    val forced = !wpDecoObeyed && computed.requiresDeco
    val notReached = wpDecoObeyed && computed.requiresDeco
    // A surfacing-required flag only matters in deco — the diver decides whether to
    // override it. Surface it inline next to the deco time so it doesn't need its
    // own row.
    val forcedSuffix = if (forced) "  ·  too long for no-deco" else ""
    val notReachedSuffix = if (notReached) "  ·  rejoin from here ends in deco" else ""
    // Each row is a label and value pair, drawn in this order.
    val rows = listOf(
        "Runtime" to s.formatRuntime(computed.runtime),
        "Bottom time" to s.formatRuntime(computed.bottomTime),
        // Decompression isn't meaningful for a non-immediate ITD compression plan (rejoin omitted,
        // redundant from 0 m, or gated out for safety) \u2014 show n/a rather than a stray 0:00.
        "Decompression" to if (computed.hasDeco(plan.decoModel) || !computed.isDecoStop) s.formatRuntime(computed.decoTime) + forcedSuffix + notReachedSuffix else "n/a",
        "Gas" to "${s.volume(computed.gasUsed)} (${s.pressure(computed.cylinderUsed)})",
    )
    androidx.compose.material3.Card(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
        colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = AppColors.elevated),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((label, value) in rows) {
                // A label with weight 1 fills the remaining width, which right-aligns every value
                // in one column.
                Row {
                    Text(label, fontSize = 13.sp, color = AppColors.secondary, modifier = Modifier.weight(1f))
                    Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
