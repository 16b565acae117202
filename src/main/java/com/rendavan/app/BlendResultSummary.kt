/*
 * Builds the short texts and colours that the blend result card shows for a BlendSolution. title
 * picks a heading and colour from the status, and splits equalisation failures by the limit that
 * stopped them. line gives the collapsed-row summary, while reorderNote and failureText explain a
 * failure or a change of order. Both title and line check nothingToDo first. stepCount counts only
 * the non-drain cards from BlendCard, so drain cards never count as steps, and all pressures are
 * formatted through AppSettings.
 */
package com.rendavan.app

import androidx.compose.ui.graphics.Color

import com.rendavan.divekit.BlendPlan
import com.rendavan.divekit.BlendSolution
import com.rendavan.divekit.EqualisationFailure

/**
 * Turns the solver's result into short, readable text for the blend result card.
 */
internal object BlendResultSummary {

    /** One line for the card face. Says what happened, not how to fix it. */
    fun title(s: BlendSolution, app: AppSettings): Pair<String, Color> {
        val steps = stepCount(s.plan)
        // This check comes before the status switch, so a ready or needsDrain solution with an
        // empty step list shows the grey no-fill title rather than a count of 0 steps.
        if (nothingToDo(s)) return loc("无需充气") to Color.Gray
        return when (s.status) {
            BlendSolution.Status.ready -> locf("可直接配 · %d 步", steps) to AppColors.accent
            // If drainTo is absent, 0.0 is used so the text still formats.
            BlendSolution.Status.needsDrain ->
                locf("先放气到 %@ · %d 步", app.pressure(s.drainTo ?: 0.0), steps) to AppColors.accent
            BlendSolution.Status.cannotDrain -> loc("不放气配不出") to AppColors.caution
            BlendSolution.Status.unreachable -> loc("配不出目标气体") to AppColors.danger
            BlendSolution.Status.shortage -> loc("气源不足") to AppColors.danger
            // A null failure, or any limit other than compressor and booster, falls through to the
            // no-Booster pressure-difference text.
            BlendSolution.Status.equalisation -> when (s.failure?.limit) {
                EqualisationFailure.Limit.compressor -> loc("压缩机压力不够") to AppColors.danger
                EqualisationFailure.Limit.booster -> loc("Booster 输出压力不够") to AppColors.danger
                else -> loc("压差不够 · 无 Booster") to AppColors.danger
            }
        }
    }

    /** Number of cards in the plan that are not drain steps. */
    fun stepCount(plan: BlendPlan?): Int =
        plan?.let { BlendCard.cards(it).count { card -> card.drain == null } } ?: 0

    /** The actual reason. Named after the thing that stopped it, with the number. */
    fun failureText(f: EqualisationFailure, app: AppSettings): String = when (f.limit) {
        EqualisationFailure.Limit.compressor ->
            locf("第 %d 步%@需要充到 %@，%@最高只能输出 %@。",
                f.step, BlendText.verb(f.gas), app.pressure(f.neededPressure),
                supplyTitle(f.supplyName), app.pressure(f.sourcePressure))
        EqualisationFailure.Limit.booster ->
            locf("第 %d 步%@需要充到 %@，Booster 最高只能输出 %@。",
                f.step, BlendText.verb(f.gas), app.pressure(f.neededPressure),
                app.pressure(f.sourcePressure))
        // Unlike the other two cases, this one also reports reachedPressure, the level the tank
        // gets to after equalising with a supply that is at sourcePressure.
        EqualisationFailure.Limit.equalisation ->
            locf("第 %d 步%@需要充到 %@，%@最高 %@，均压后只能到 %@。",
                f.step, BlendText.verb(f.gas), app.pressure(f.neededPressure),
                supplyTitle(f.supplyName), app.pressure(f.sourcePressure),
                app.pressure(f.reachedPressure))
    }

    /**
     * Why the solver changed the order of the steps, or null when it kept the list order.
     */
    fun reorderNote(s: BlendSolution, app: AppSettings): String? {
        if (!s.reordered) return null
        // A reordered solution with no recorded failure means the list order ran short of supply.
        // When a failure is recorded, its full reason is appended after the prefix.
        val f = s.reorderedBecause ?: return loc("按列表顺序气源不够。")
        return loc("按列表顺序配不出：") + failureText(f, app)
    }

    /** One line for the collapsed row. What you get, then how you get it. */
    fun line(s: BlendSolution, app: AppSettings): String {
        val plan = s.plan
        // A plan is also required here, because the start gas and start pressure come from it.
        if (nothingToDo(s) && plan != null) {
            return locf("瓶内已是 %@ · %@", plan.startGas.badge, app.pressure(plan.startPressure))
        }
        if (plan != null) {
            // Each non-drain card becomes its badge plus the rounded sum of its steps' added
            // pressure in display units. For example, cards adding 20 and 80 show as "… +20 → …
            // +80".
            val reorder = if (s.reordered) loc("已调整充气顺序") + " · " else ""
            return reorder + BlendCard.cards(plan).filter { it.drain == null }.joinToString(" → ") { card ->
                "${card.gas?.badge ?: ""} +${Math.round(app.units.pressure.display(card.steps.sumOf { it.added }))}"
            }
        }
        // No plan: show the recommended alternative, if there is one.
        val fix = s.alternatives.firstOrNull { it.recommended }
        // With no plan, only the first alternative flagged as recommended is shown. Otherwise the
        // row shows a generic prompt to see the reason.
        return if (fix != null) BlendAlternativeText.title(fix, app) else loc("查看原因")
    }

    /** True when the plan has no steps: the cylinder already holds the target gas. */
    fun nothingToDo(s: BlendSolution): Boolean =
        (s.status == BlendSolution.Status.ready || s.status == BlendSolution.Status.needsDrain)
            && s.plan?.steps?.isEmpty() == true
}
