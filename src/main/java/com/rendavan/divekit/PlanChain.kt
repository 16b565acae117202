/*
 * Navigates and edits chains of saved plans that are linked only by each plan's previousPlanID,
 * searching the whole plans list on every call rather than holding links. The root and successor
 * walks build dives, which index, canAddNext and removing rely on. makeNext and removing return
 * new values that the caller must store. computeDay and residual both run a chain in order,
 * passing each dive's result and the next dive's surface interval to Repetitive.afterInterval, so
 * the following dive starts from that residual.
 */
package com.rendavan.divekit

import kotlin.ranges.ClosedFloatingPointRange

/// Multi-dive plan chaining: a plan may be a successor of a previous plan, addressed by
/// `SavedPlan.previousPlanID`. The chain is a rooted, unary tree (each plan has at most
/// one predecessor and one successor). Successive dives advance algorithm tissue state
/// via `Repetitive.afterInterval(...)`.
///
/// Pure and deterministic; non-mutating helpers return a new `SavedPlan` (the caller persists).
object PlanChain {
    /// Hard cap on dives in one chain.
    const val maxDives: Int = 4

    /// Surface interval range for chained plans, in hours.
    val intervalRange: ClosedFloatingPointRange<Double> = 0.1..48.0

    /// The plan this one follows, if any.
    fun predecessor(p: SavedPlan, plans: List<SavedPlan>): SavedPlan? =
        p.previousPlanID?.let { id -> plans.firstOrNull { it.id == id } }

    /// The plan that follows this one, if any.
    fun successor(p: SavedPlan, plans: List<SavedPlan>): SavedPlan? =
        plans.firstOrNull { it.previousPlanID == p.id }

    /// The root dive (start) of the chain containing `p` (walks predecessors). Cycle-safe.
    fun root(p: SavedPlan, plans: List<SavedPlan>): SavedPlan {
        var cur = p
        val seen = mutableSetOf(p.id)
        while (true) {
            val prev = predecessor(cur, plans) ?: return cur
            if (!seen.add(prev.id)) return cur // cycle — stop
            cur = prev
        }
    }

    /// True when `p` has no predecessor (a single dive, or the start of a chain).
    fun isRoot(p: SavedPlan, plans: List<SavedPlan>): Boolean = predecessor(p, plans) == null

    /// The chain containing `p`, root-first (single dive → just `[p]`). Cycle-safe.
    fun dives(p: SavedPlan, plans: List<SavedPlan>): List<SavedPlan> {
        // Each step follows the first plan that names the last one as its predecessor. If two
        // plans share a predecessor, only the first in list order is followed.
        val chain = mutableListOf(root(p, plans))
        while (true) {
            val next = successor(chain.last(), plans) ?: break
            if (chain.any { it.id == next.id }) break // cycle — stop
            chain.add(next)
        }
        return chain
    }

    /// 1-based position of `p` within its chain (1 for a single dive). Falls back to 1
    /// if `p` isn't found in the collection.
    fun index(p: SavedPlan, plans: List<SavedPlan>): Int {
        val i = dives(p, plans).indexOfFirst { it.id == p.id }
        return if (i >= 0) i + 1 else 1
    }

    /// True when `p` can take a successor: it has none yet, and the chain is under
    /// `maxDives`.
    fun canAddNext(p: SavedPlan, plans: List<SavedPlan>): Boolean =
        successor(p, plans) == null && index(p, plans) < maxDives

    /// A successor plan of `p`, created at `now`, separated by `intervalHours` (clamped to
    /// `intervalRange`). The caller inserts it.
    fun makeNext(p: SavedPlan, intervalHours: Double, now: Long = nowMillis()): SavedPlan {
        // Starts from p.copy(), so every field not reset below, including the dive settings,
        // carries over from p.
        val next = p.copy()
        next.id = newId()
        next.name = ""
        next.createdAt = now
        next.modifiedAt = now
        next.previousPlanID = p.id
        next.surfaceIntervalHours = InputRange.clamp(intervalHours, intervalRange)
        return next
    }

    /// Delete `p` and every dive after it (a mid-chain delete removes its forward
    /// suffix); returns the surviving collection.
    fun removing(p: SavedPlan, plans: List<SavedPlan>): List<SavedPlan> {
        val chain = dives(p, plans)
        val i = chain.indexOfFirst { it.id == p.id }
        // If p is not on the chain walked from its root, for example as a second successor of one
        // plan, nothing is removed.
        if (i < 0) return plans
        // Example: in chain A→B→C, removing B drops B and C and leaves A.
        val drop = chain.subList(i, chain.size).map { it.id }.toSet()
        return plans.filter { it.id !in drop }
    }

    /// Compute a chain root-first, advancing state between dives. `params` supplies each plan's dive
    /// parameters; `base` the environment/GF defaults. A dive that throws is skipped;
    /// its state is carried forward unchanged.
    fun computeDay(
        dives: List<SavedPlan>,
        params: (SavedPlan) -> DiveProfile,
        base: PlannerSettings,
    ): List<PlanComputation?> {
        val out = mutableListOf<PlanComputation?>()
        var residual: DiveResidual? = null
        for ((i, plan) in dives.withIndex()) {
            // The plan's resolved settings seed the planner state.
            val (settings) = PlanCalculator.settings(plan, params(plan), base)
            val planner = DivePlanner(settings, residual)
            // params is called twice per plan, once for settings and once here, so the two calls
            // must return the same profile.
            val computation = try {
                PlanCalculator.compute(plan, params(plan), base, residual = residual, includeBailout = false)
            } catch (e: PlannerError) {
                null
            }
            out.add(computation)
            // Advance state by this dive + the interval to the next.
            if (computation != null && i + 1 < dives.size) {
                val nextDive = dives[i + 1]
                residual = Repetitive.afterInterval(
                    computation.plan, planner, nextDive.surfaceIntervalHours
                )
            }
        }
        return out
    }

    /// Compute the incoming residual state for the dive at `p` by walking and accumulating the
    /// chain from its root up to (but not including) `p`. Returns null for a root
    /// dive. Pure and deterministic.
    @Throws(
        PlannerError.DecoTooLong::class,
        PlannerError.InvalidGas::class,
        PlannerError.NoBailoutGas::class,
        PlannerError.NoLevels::class,
    )
    fun residual(
        p: SavedPlan,
        plans: List<SavedPlan>,
        params: (SavedPlan) -> DiveProfile,
        base: PlannerSettings,
    ): DiveResidual? {
        val chain = dives(p, plans)
        val i = chain.indexOfFirst { it.id == p.id }
        // An index of 0 is the root and -1 means p is off the walked chain; neither has incoming
        // state.
        if (i <= 0) return null
        var residual: DiveResidual? = null
        for (j in 0 until i) {
            val prev = chain[j]
            val (settings) = PlanCalculator.settings(prev, params(prev), base)
            val planner = DivePlanner(settings, residual)
            // Unlike computeDay, this call catches no failures, so a failing predecessor makes the
            // whole call throw.
            val prevResult = PlanCalculator.compute(prev, params(prev), base, residual = residual, includeBailout = false)
            // Since j + 1 never exceeds i, chain[j + 1] is always in range. The interval comes
            // from the dive being arrived at.
            residual = Repetitive.afterInterval(prevResult.plan, planner, chain[j + 1].surfaceIntervalHours)
        }
        return residual
    }
}
