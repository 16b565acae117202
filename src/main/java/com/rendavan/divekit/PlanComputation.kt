/*
 * Bundles a computed dive plan with its tank usage and optional bailout result, and merges
 * warnings from both plans.
 */
package com.rendavan.divekit

data class PlanComputation(
    val plan: DivePlan,
    val gf: GFPair,
    val tankUsage: List<TankUsage>,
    val bailout: BailoutResult?,
    val worstBailoutTime: Double?,
) {
    val warnings: List<PlanWarning> get() = plan.warnings + bailoutWarnings

    /** Gas warnings from the bailout plan that the main plan doesn't already report. */
    val bailoutWarnings: List<PlanWarning>
        get() {
            val planWarnings = plan.warnings
            return buildList {
                for (w in bailout?.plan?.warnings ?: emptyList()) {
                    // Only gas warnings pass. Checking the list being built drops repeats within
                    // the bailout plan, and a missing bailout or bailout plan gives an empty list.
                    if (w.isGasWarning() && w !in planWarnings && w !in this) add(w)
                }
            }
        }
}
