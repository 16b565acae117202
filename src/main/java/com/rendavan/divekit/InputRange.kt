/*
 * Central table of the allowed ranges for user-entered planner values, with helpers that bring
 * inputs into those ranges. clamp handles a single value. gas keeps an O2/He pair within 100
 * percent in total. gfPushed keeps the gradient-factor low value below the high one by moving
 * whichever end was not edited. gfValid checks a stored fractional pair in percent.
 */
package com.rendavan.divekit

import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.ClosedFloatingPointRange

object InputRange {
    val ppO2 = 0.18..2.0
    val minPPO2 = 0.16..0.5
    val setpoint = 0.5..2.0
    val decoSetpointDepth = 3.0..21.0
    val profilePPO2Max = 1.0..2.0
    val reservePercent = 0.0..90.0
    val gfPercent = 1.0..99.0
    val gasPercent = 0.0..100.0
    val fillPressure = 1.0..330.0
    val gaugePressure = 0.0..330.0
    val workingPressure = 150.0..330.0
    val depth = 1.0..150.0
    val segmentMinutes = 1.0..100.0
    val stressRMV = 10.0..60.0
    val stressMinutes = 0.0..10.0
    val altitude = -1000.0..4500.0
    val gasSwitchMinutes = 0.0..10.0
    val endLimit = 20.0..50.0
    val densityLimit = 4.0..8.0
    val tankVolume = 0.5..20.0
    val emptyWeight = 0.0..30.0
    val buoyancy = -10.0..10.0
    val supplyVolume = 0.5..1000.0
    val rmv = 10.0..30.0
    val descentRate = 1.0..30.0
    val ascentRate = 1.0..18.0
    val decoAscentRate = 1.0..18.0
    val scFlow = 1.0..20.0
    val scRatio = 1.0..10.0
    val loopRMV = 1.0..30.0
    val vo2 = 1.0..30.0
    val ambientC = -5.0..40.0

    /**
     * NaN or infinite input falls back to the range start rather than either end. With the depth
     * range, clamp(NaN) is 1.0 and clamp(200) is 150.0.
     */
    fun clamp(v: Double, r: ClosedFloatingPointRange<Double>): Double =
        if (v.isInfinite() || v.isNaN()) r.start else min(max(v, r.start), r.endInclusive)

    fun gas(o2: Double, he: Double): Pair<Double, Double> {
        val clampedO2 = clamp(o2, gasPercent)
        // O2 takes priority and He is capped at the remainder, so gas(80, 40) gives (80, 20).
        return clampedO2 to min(clamp(he, gasPercent), 100 - clampedO2)
    }

    /**
     * The edited value is limited so there is room for the other, which is pushed at least 1 away.
     * gfPushed(90, 85, true) gives (90, 91), and gfPushed(50, 30, false) gives (29, 30).
     */
    fun gfPushed(low: Int, high: Int, movedLow: Boolean): Pair<Int, Int> =
        if (movedLow) low.coerceIn(1, 98).let { it to max(high, it + 1).coerceAtMost(99) }
        else high.coerceIn(2, 99).let { min(low, it - 1).coerceAtLeast(1) to it }

    fun gfValid(gf: GFPair): Boolean {
        // The fractions are scaled to percent before the range test, and low must be strictly
        // below high.
        val low = (gf.low * 100).rounded()
        val high = (gf.high * 100).rounded()
        return gfPercent.contains(low) && gfPercent.contains(high) && low < high
    }
}
