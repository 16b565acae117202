/*
 * Holds a blend plan's starting cylinder state, optional drain, ordered fill steps and leftover
 * supplies, and derives the end state from the last step, so steps must stay in fill order.
 */
package com.rendavan.divekit

/**
 * A blend plan: the starting state of your cylinder, the fills to make and
 * what is left in each supply afterwards.
 *
 * @property startGas Gas mix in your cylinder when you start.
 * @property startPressure Bar in your cylinder when you start.
 * @property drainTo Bar to drain the cylinder to before dosing, or null if no drain is needed.
 * @property steps Ordered list of supply-by-supply fills.
 * @property remaining What each supply is still holding after the plan.
 * @property heliumLiters Total liters of helium the plan will add across all steps.
 */
data class BlendPlan(
    var startGas: Gas,
    var startPressure: Double,          // bar in your cylinder when you start
    var drainTo: Double?,               // bar to drain to before dosing, or null
    var steps: List<BlendPlanStep>,     // fills, in order
    var remaining: List<BlendSupplyRemaining>,  // what each supply is still holding
    var heliumLiters: Double            // total helium added, liters
) {
    /**
     * Falls back from the last step to the drain level to the start pressure, so a plan with no
     * steps and drainTo 50 ends at 50 bar.
     */
    val finalPressure: Double get() = steps.lastOrNull()?.pressureAfter ?: drainTo ?: startPressure
    /**
     * With no steps the result is startGas; drainTo is not consulted for the mix.
     */
    val finalGas: Gas get() = steps.lastOrNull()?.mixAfter ?: startGas
}
