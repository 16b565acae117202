/*
 * Produces ICD warnings for the points in a dive plan where the breathing gas or breathing mode
 * changes. warnings(plan) walks consecutive segments and passes each changed pair to check, which
 * relies on GasSelector.icdRise for the nitrogen-rise and helium-drop figures. The PlanComputation
 * overload joins warnings from the main and bailout plans and removes near-duplicates with unique.
 * bailoutWarnings keeps only switches at or after the bailout time.
 */
package com.rendavan.divekit

import com.rendavan.gasselection.GasSelector
import kotlin.math.abs

object ICDCheck {
    fun check(from: Gas, to: Gas, depth: Double, runtime: Double = 0.0): ICDWarning? =
        GasSelector.icdRise(from.mix, to.mix)
            ?.let { ICDWarning(depth, from, to, it.first, it.second, runtime) }

    /** Keeps the first warning per target gas within half a metre of depth. */
    fun unique(ws: List<ICDWarning>): List<ICDWarning> {
        val result = ArrayList<ICDWarning>()
        // The first occurrence wins and input order is kept. A warning at 21.4 m is dropped after
        // one at 21.0 m for the same target gas, but one at 21.5 m is kept because the test is
        // strictly less than.
        for (w in ws) if (result.none { abs(it.depth - w.depth) < 0.5 && it.to == w.to }) result.add(w)
        return result
    }

    fun warnings(r: PlanComputation, env: DiveEnvironment): List<ICDWarning> =
        unique(warnings(r.plan, env) + (r.bailout?.let { warnings(it.plan, env) } ?: emptyList()))

    fun bailoutWarnings(b: BailoutResult, env: DiveEnvironment): List<ICDWarning> =
        warnings(b.plan, env).filter { it.runtime >= b.time - 1e-9 }

    fun warnings(plan: DivePlan, env: DiveEnvironment): List<ICDWarning> {
        val result = ArrayList<ICDWarning>()
        var prev: DiveSegment? = null
        for (s in plan.segments) {
            val p = prev; prev = s
            if (p == null) continue
            // Segments with unchanged gas and mode are skipped, so only real switches are checked.
            if (p.gas == s.gas && p.mode == s.mode) continue
            val depth = s.startDepth
            // Both sides are evaluated at the new segment's start depth, so the two gases are
            // compared at the same ambient pressure. The warning carries the runtime at which the
            // switch happens.
            val w = check(p.mode.inspired(p.gas, depth, env), s.mode.inspired(s.gas, depth, env), depth, s.startRuntime)
            if (w != null) result.add(w)
        }
        return result
    }
}
