/*
 * Helpers for the dive plan editor that change levels, show gas readouts and summarise the
 * computed profile. The level setters rewrite the draft through model.edit by swapping out the
 * level whose id matches, so list order and other levels stay unchanged. SubLabel reads
 * model.draft and passes it to MaxDepthInfo, which judges the gas against the first settings that
 * PlanCalculator derives for that plan. ProfileMetrics formats an existing ComputedPlan with the
 * app's unit settings and does no calculation of its own.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.DepthUnit
import com.rendavan.divekit.Gas
import com.rendavan.divekit.PlanCalculator
import com.rendavan.divekit.PlanLevel
import com.rendavan.divekit.PlanWarning
import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.format

/**
 * The raw value is in the user's display unit and is stored in meters, so 30 ft is saved as about
 * 9.1 m.
 */
private fun setLevelDepth(model: PlanEditorModel, level: PlanLevel, unit: DepthUnit, raw: Double) {
    model.edit { levels = levels.map { lv -> if (lv.id == level.id) lv.copy(depth = unit.toMeters(raw)) else lv } }
}

/**
 * Replaces the time of the level with a matching id and stores the minutes exactly as given.
 */
private fun setLevelTime(model: PlanEditorModel, level: PlanLevel, minutes: Double) {
    model.edit { levels = levels.map { lv -> if (lv.id == level.id) lv.copy(time = minutes) else lv } }
}

/**
 * Targets a level by position, not by id, so the index must match the current draft's level list.
 */
private fun removeLevel(model: PlanEditorModel, index: Int) {
    model.edit { removeLevels(setOf(index)) }
}

// Short, semi-bold caption row in the secondary color.
@Composable
private fun SubLabel(text: String, gas: Gas?, model: PlanEditorModel, isOC: Boolean) {
    // Row so the optional gas-limit report can right-align against the helper text.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weight lets the caption take the free width and pushes the readout to the right
        // edge.
        Text(
            text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            color = AppColors.secondary, modifier = Modifier.weight(1f),
        )
        // When the caller supplies a gas, surface its ppO₂ and END at the plan's
        // deepest level.
        if (gas != null) {
            // The readout uses the saved draft, so it follows edits made through model.edit.
            MaxDepthInfo(gas, model.draft, isOC)
        }
    }
}

// Inline red/amber readouts for a gas at the plan's deepest level. ppO₂ that is hypoxic
// or above the limit reads red; END above the plan's max END reads amber.
@Composable
private fun MaxDepthInfo(gas: Gas, plan: SavedPlan, isOC: Boolean) {
    val app = LocalApp.current
    val s = app.settings
    val params = app.library.params(plan)
    // Only the first element of the calculator's settings result supplies the environment and the
    // limits used here.
    val first = PlanCalculator.settings(plan, params, s.planner).first
    // With no levels the depth falls back to 0.0, so the readout shows surface values.
    val depth = plan.levels.maxOfOrNull { it.depth } ?: 0.0
    val ppO2 = gas.ppO2(depth, first.environment)
    val end = gas.end(depth, first.o2Narcotic, first.environment)
    val maxBottom = params.clampedValues().bailoutMaxPPO2
    // In open circuit the limit is bailoutMaxPPO2 plus 0.02, so 1.60 gives 1.62. The 1e-9 margin
    // keeps a value exactly at the limit from reading red.
    val hypoxicExceedance = PlanWarning.isHypoxic(ppO2, first.minPPO2) ||
        ppO2 > (if (isOC) 0.02 + maxBottom else first.maxPPO2Bottom) + 1e-9
    val ppO2Color = if (hypoxicExceedance) AppColors.danger else AppColors.secondary
    // The 0.5 slack is in the same units as maxEND, so with a maxEND of 30 the text turns amber
    // only above 30.5.
    val endColor = if (end > first.maxEND + 0.5) AppColors.caution else AppColors.secondary
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = ppO2Color)) { append("ppO\u2082 %.2f".format(ppO2)) }
        withStyle(SpanStyle(color = AppColors.secondary)) { append(" \u00b7 ") }
        withStyle(SpanStyle(color = endColor)) { append("END ${s.depth(end)}") }
    }
    Text(text, fontSize = 12.sp)
}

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
