/*
 * Describes one gas switch in a computed plan that the user may edit. make decides whether the
 * switch is editable, classifies it as descent or ascent, and finds its neighbouring ascent
 * switches. check then hands all of this to GasSelector.checkOverride for a proposed depth. The
 * first make overload derives settings and max depth from a saved plan and delegates to the
 * second.
 */
package com.rendavan.app

import com.rendavan.divekit.DivePlan
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.Gas
import com.rendavan.divekit.GasSwitchMark
import com.rendavan.divekit.GasSwitchOverride
import com.rendavan.divekit.GasSwitchRows
import com.rendavan.divekit.PlanCalculator
import com.rendavan.divekit.PlannerSettings
import com.rendavan.divekit.SavedPlan
import com.rendavan.gasselection.GasSelector

data class SwitchEditContext(
    val mark: GasSwitchMark,
    val descent: Boolean,
    val previous: Gas,
    /** Next ascent switch after this one, with its switch depth. */
    val richer: Pair<Gas, Double>?,
    /** Previous ascent switch before this one, with its switch depth. */
    val leaner: Pair<Gas, Double>?,
    /** Max depth of the plan. */
    val maxDepth: Double,
    /** First decompression stop depth. */
    val firstStop: Double?,
    val settings: PlannerSettings,
    val overridden: Boolean,
) {
    /**
     * Same descent and ascent mapping that make uses when matching overrides.
     */
    val phase: GasSwitchOverride.Phase get() =
        if (descent) GasSwitchOverride.Phase.descent else GasSwitchOverride.Phase.ascent

    /** Checks switching to this mark's gas at [depth]. */
    fun check(depth: Double): GasSelector.OverrideCheck = GasSelector.checkOverride(
        mix = mark.gas.mix,
        depth = depth,
        descent = descent,
        previous = previous.mix,
        maxPPO2 = if (descent) null else settings.maxPPO2Deco,
        constraints = settings.gasConstraints,
        ambient = settings.environment.ambient,
        stopIncrement = settings.stopIncrement,
        lastStop = settings.lastStopDepth,
        firstStopDepth = firstStop,
        maxDepth = maxDepth,
        richer = richer?.let { it.first.mix to it.second },
        leaner = leaner?.let { it.first.mix to it.second },
    )

    companion object {
        /**
         * Builds the context for a tapped switch, or null when there is nothing to edit
         * (fixed deco switches, boundary rows). The settings are derived from the saved
         * plan's params.
         */
        fun make(
            mark: GasSwitchMark,
            plan: DivePlan,
            saved: SavedPlan,
            params: DiveProfile,
            base: PlannerSettings,
        ): SwitchEditContext? {
            // An empty level list gives a max depth of 0.0.
            val maxDepth = saved.levels.maxOfOrNull { it.depth } ?: 0.0
            // Only the first component of the returned pair is needed; the second is discarded.
            val (settings, _) = PlanCalculator.settings(saved, params, base)
            return make(mark, plan, maxDepth, settings, saved.switchOverrides)
        }

        fun make(
            mark: GasSwitchMark,
            plan: DivePlan,
            maxDepth: Double,
            settings: PlannerSettings,
            overrides: List<GasSwitchOverride>,
        ): SwitchEditContext? {
            if (mark.isFixedDecoSwitch()) return null
            // beforeRow must have a row before it, because previous is read from beforeRow - 1,
            // and must index an existing row; row 0 and out-of-range marks give null.
            if (mark.beforeRow <= 0 || mark.beforeRow >= plan.rows.size) return null

            // A switch counts as descent when it happens no later than the bottom runtime, with
            // 1e-9 absorbing rounding, and the row it precedes is still bottom phase; for example,
            // a switch at runtime 5 with bottom runtime 20 that leads into a bottom row is
            // descent.
            val descent = mark.runtime <= plan.bottomRuntime + 1e-9 &&
                    plan.rows[mark.beforeRow].isBottomPhase
            val previous = plan.rows[mark.beforeRow - 1].gas

            // Only real gas changes count as neighbours; other mark kinds are dropped.
            val marks = GasSwitchRows.marks(plan.rows)
                .filter { it.kind == GasSwitchMark.Kind.GasChange }
            var richer: Pair<Gas, Double>? = null
            var leaner: Pair<Gas, Double>? = null
            if (!descent) {
                // Neighbours are taken from the ascent switches only.
                val ascentMarks = marks.filter {
                    // This is the exact negation of the descent test above, so every gas change
                    // falls into exactly one phase.
                    it.runtime > plan.bottomRuntime + 1e-9 || !plan.rows[it.beforeRow].isBottomPhase
                }
                // If the mark is not found, index is -1 and both neighbours stay null.
                val index = ascentMarks.indexOfFirst { it.beforeRow == mark.beforeRow }
                if (index >= 0) {
                    // getOrNull leaves richer null for the last ascent switch and leaner null for
                    // the first.
                    richer = ascentMarks.getOrNull(index + 1)?.let { it.gas to it.depth }
                    leaner = ascentMarks.getOrNull(index - 1)?.let { it.gas to it.depth }
                }
            }
            val phase = if (descent) GasSwitchOverride.Phase.descent else GasSwitchOverride.Phase.ascent
            // overridden is true when any saved override has this gas in the same phase.
            return SwitchEditContext(
                mark = mark,
                descent = descent,
                previous = previous,
                richer = richer,
                leaner = leaner,
                maxDepth = maxDepth,
                firstStop = plan.firstStopDepth,
                settings = settings,
                overridden = overrides.any { it.gas == mark.gas && it.phase == phase },
            )
        }
    }
}

/** The edit context of a switch mark tapped in [plan], computed from the saved plan, or null when it can't be edited. */
fun switchContext(saved: SavedPlan, params: DiveProfile, app: AppSettings, mark: GasSwitchMark, plan: DivePlan): SwitchEditContext? =
    SwitchEditContext.make(mark, plan, saved, params, app.planner)

/** Opens the switch-depth editor for [context] as a sheet; a confirmed depth goes into the model's draft. */
fun editSwitch(router: Router, model: PlanEditorModel, context: SwitchEditContext) {
    router.sheets.push { SwitchSheetContent(context, model, router) }
}
