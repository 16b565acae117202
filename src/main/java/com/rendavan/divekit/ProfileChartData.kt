/*
 * Turns a DivePlan into series for a dive-profile chart: depth points from the segments, ceiling,
 * stepped ceiling, END and ppO2 from the samples, stop bars matched from stop rows, and gas-switch
 * markers. Every series is computed once at construction. steppedCeiling, stops, switches and
 * depth lookups all read the deduplicated profile, so profile must stay declared before them.
 */
package com.rendavan.divekit

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ProfileChartData(plan: DivePlan) {
    data class Point(val time: Double, val value: Double)
    data class Stop(val start: Double, val end: Double, val depth: Double)
    data class Switch(val time: Double, val depth: Double, val mark: GasSwitchMark)

    /**
     * With no segments, the profile falls back to a single surface point at time zero, so later
     * lookups never see an empty list.
     */
    val profile: List<Point> = buildList {
        for (segment in plan.segments) {
            // The first segment also adds its start point, so the line begins at the plan's
            // starting runtime and depth.
            if (isEmpty()) add(Point(segment.startRuntime, segment.startDepth))
            val point = Point(segment.runtime, segment.endDepth)
            val previous = lastOrNull()
            // An end point within 1e-9 of the last one, such as a zero-length segment's, is
            // skipped so the chart gets no duplicate vertices.
            if (previous != null && abs(previous.time - point.time) < 1e-9 && abs(previous.value - point.value) < 1e-9) continue
            add(point)
        }
    }.ifEmpty { listOf(Point(0.0, 0.0)) }
    val ceiling: List<Point> = plan.samples.map { Point(it.time, max(0.0, it.ceiling)) }
    val ppO2: List<Point> = plan.samples.map { Point(it.time, it.ppO2) }

    // Ceiling rounded up to the next stop depth, never below the profile itself
    val steppedCeiling: List<Point> = ceiling.map {
        // Values at or under 1e-6 count as surface. Subtracting 1e-6 before dividing keeps a
        // ceiling sitting exactly on a stop depth, such as 6.0, from moving to the next stop.
        val stepped = if (it.value <= 1e-6) 0.0 else (roundedUp((it.value - 1e-6) / stopIncrement) * stopIncrement)
        Point(it.time, min(stepped, depth(it.time, profile)))
    }
    val end: List<Point> = plan.samples.map { Point(it.time, max(0.0, it.end)) }
    /**
     * A stop row becomes a bar only if a profile point at its depth lies within the row's minutes
     * before its runtime. The bar runs from that point's time to the row runtime, and rows without
     * such a point are dropped.
     */
    val stops: List<Stop> = plan.rows.filter { it.kind == RuntimeRow.Kind.stop }.mapNotNull { row ->
        profile.firstOrNull { abs(it.value - row.depth) < 1e-6 && it.time in (row.runtime - row.minutes - 1e-6)..(row.runtime + 1e-6) }?.let { Stop(it.time, row.runtime, row.depth) }
    }
    /**
     * The floor of 1 keeps a surface-only plan from giving a zero-height depth axis.
     */
    val maxDepth: Double = max(profile.maxOfOrNull { it.value } ?: 0.0, 1.0)
    val maxTime: Double = max(profile.lastOrNull()?.time ?: 0.0, plan.samples.lastOrNull()?.time ?: 0.0)
    /**
     * The sample maximum is rounded up to a multiple of 0.2, but the top is never under 1.6.
     */
    val ppO2Top: Double = max(1.6, roundedUp((plan.samples.maxOfOrNull { it.ppO2 } ?: 0.0) / 0.2 - 1e-6) * 0.2)
    /**
     * Each marker sits at the first profile point at or after its runtime that is at its depth, or
     * else at the mark's own runtime.
     */
    val switches: List<Switch> = GasSwitchRows.marks(plan.rows).map { mark ->
        Switch(profile.firstOrNull { it.time >= mark.runtime - 1e-9 && abs(it.value - mark.depth) < 1e-6 }?.time ?: mark.runtime, mark.depth, mark)
    }

    fun depth(at: Double): Double = depth(at, profile)
    fun ppO2Limits(limits: List<Double>) = limits.filter { it <= ppO2Top + 1e-9 }

    companion object {
        const val stopIncrement = 3.0
        /**
         * Adds 4% headroom and rounds up to a whole step, never less than one step.
         */
        fun axisEnd(maxDisplayDepth: Double, step: Double) = max(step, roundedUp(maxDisplayDepth * 1.04 / step) * step)

        // Linear interpolation of the profile depth at the given time
        internal fun depth(time: Double, profile: List<Point>): Double {
            // Past the last point the final depth holds, and an empty profile gives 0.
            val right = profile.indexOfFirst { it.time >= time - 1e-9 }.takeIf { it >= 0 } ?: return profile.lastOrNull()?.value ?: 0.0
            if (right == 0) return profile[0].value
            val left = profile[right - 1]; val rightPoint = profile[right]
            val span = rightPoint.time - left.time
            // Coincident times would divide by zero, so the later point wins. For example, points
            // (0,0) and (2,30) give depth 15 at time 1.
            if (span <= 1e-12) return rightPoint.value
            return left.value + (rightPoint.value - left.value) * (time - left.time) / span
        }
    }
}
