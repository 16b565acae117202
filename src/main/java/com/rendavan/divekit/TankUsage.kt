/*
 * Pairs a planned tank with the gas it must supply and the gas it holds.
 */
package com.rendavan.divekit

/** One tank's share of the total gas. */
data class TankUsage(
    val planTank: PlanTank,
    val needed: Double,
    val available: Double,
    /** Portion of [needed] carried for the buddy. */
    val buddy: Double = 0.0,
) {
    val id: String get() = planTank.id
    /**
     * A 1e-6 tolerance keeps rounding error from marking an exactly matched tank as short.
     */
    val isSufficient: Boolean get() = needed <= available + 1e-6
    val own: Double get() = needed - buddy
    /** Pressure left in this tank once [needed] has been used. */
    val remainingPressure: Double get() =
        planTank.tank.pressure(planTank.available - needed)
}
