/*
 * Computes a plan as a Result: residual loading is read from the store for this plan and the
 * planner settings, then passed to PlanCalculator.compute.
 */
package com.rendavan.app

import com.rendavan.divekit.Contingency
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.PlanCalculator
import com.rendavan.divekit.PlanComputation
import com.rendavan.divekit.SavedPlan

suspend fun computePlanResult(
    store: LibraryStore,
    plan: SavedPlan,
    settings: AppSettings,
    profile: DiveProfile,
    contingency: Contingency,
): Result<PlanComputation> {
    return runCatching {
        // Residual must be fetched first because the calculation takes it, and an exception from
        // either step becomes a failure instead of propagating.
        val residual = store.residual(plan, settings.planner)
        PlanCalculator.compute(plan, profile, settings.planner, contingency, residual = residual)
    }
}
