/*
 * Pairs a bailout time and depth with a plan, exposing its surfacing figures.
 */
package com.rendavan.divekit

public data class BailoutResult(
    val time: Double,
    val depth: Double,
    val plan: DivePlan,
) {
    public val timeToSurface: Double get() = plan.timeToSurface
    public val runtime:       Double get() = plan.runtime
}
