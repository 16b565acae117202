/*
 * Converts ppO₂ exposure into CNS percent and OTU. cnsLimitMinutes interpolates the NOAA table,
 * cns and otu score one constant level, and the two exposure overloads integrate a straight ramp
 * or an arbitrary profile by midpoint sampling. Nothing holds state, so the calls can come in any
 * order.
 */
package com.rendavan.divekit

import kotlin.math.pow

/// NOAA oxygen-toxicity limits and dose accumulators. All pure functions over doubles.
object OxygenToxicity {
    /// NOAA single-dive CNS limits.
    internal val noaaTable: List<Pair<Double, Double>> = listOf(
        // (ppO₂ upper bound, minutes)
        0.6 to 720.0,
        0.7 to 570.0,
        0.8 to 450.0,
        0.9 to 360.0,
        1.0 to 300.0,
        1.1 to 240.0,
        1.2 to 210.0,
        1.3 to 180.0,
        1.4 to 150.0,
        1.5 to 120.0,
        1.6 to 45.0,
    )

    /// The highest ppO₂ the table covers.
    const val tableMaxPPO2: Double = 1.6

    /// Linearly interpolated CNS limit (minutes) for one constant ppO₂. Sub-0.5
    /// exposures are unlimited (+∞ → 0 %); 0.5–0.6 clamps to 720. At or above
    /// `tableMaxPPO2` the last limit (45 min) applies.
    fun cnsLimitMinutes(ppO2: Double): Double {
        if (ppO2 <= 0.5) return Double.POSITIVE_INFINITY
        if (ppO2 < 0.6) return 720.0
        if (ppO2 >= tableMaxPPO2) return 45.0
        // The table must stay sorted by ppO₂, because the first upper bound at or above ppO2 picks
        // the bracketing pair. Example: 1.25 lies between 1.2→210 and 1.3→180, so t = 0.5 and the
        // limit is 195 min.
        for (i in 1 until noaaTable.size) {
            val upper = noaaTable[i]
            if (ppO2 <= upper.first) {
                val lower = noaaTable[i - 1]
                val t = (ppO2 - lower.first) / (upper.first - lower.first)
                return lower.second + t * (upper.second - lower.second)
            }
        }
        // A NaN ppO2 fails every comparison above and lands here.
        return 45.0
    }

    /// CNS % added by `minutes` at a constant `ppO2` (limit divides; ∞ → 0).
    fun cns(ppO2: Double, minutes: Double): Double {
        val limit = cnsLimitMinutes(ppO2)
        // Example: 30 minutes at 1.4 adds 30 / 150 × 100 = 20 %.
        return if (limit.isInfinite()) 0.0 else minutes / limit * 100.0
    }

    /// NOAA oxygen tolerance units: `t · ((ppO₂ − 0.5)/0.5)^0.83` — zero ≤ 0.5.
    fun otu(ppO2: Double, minutes: Double): Double {
        if (!(ppO2 > 0.5)) return 0.0
        // Example: 60 minutes at 1.0 gives 60 × 1^0.83 = 60 OTU.
        return minutes * ((ppO2 - 0.5) / 0.5).pow(0.83)
    }

    /// Accumulate (CNS %, OTU) over a linear `from → to` ppO₂ ramp of `minutes`,
    /// sampled at the midpoints of six steps per minute.
    fun exposure(ppO2From: Double, to: Double, minutes: Double): Pair<Double, Double> {
        if (!(minutes > 0)) return 0.0 to 0.0
        // Rounding up keeps each step at 10 seconds or less. For example, 2.5 minutes becomes 15
        // steps of 10 s, and a tiny positive duration still gets one step.
        val steps = maxOf(1, (minutes * 6).roundedUp().toInt())
        val dt = minutes / steps
        var totalCns = 0.0
        var totalOtu = 0.0
        for (i in 0 until steps) {
            // Sampling at the midpoint fraction (i + 0.5)/steps keeps the endpoints out of the
            // sum. With 2 steps the samples sit at 25 % and 75 % of the ramp.
            val ppO2 = ppO2From + (to - ppO2From) * ((i + 0.5) / steps)
            totalCns += cns(ppO2, dt)
            totalOtu += otu(ppO2, dt)
        }
        return totalCns to totalOtu
    }

    /// Accumulate (CNS %, OTU) along a `ppO2At(fraction)` profile of `minutes`,
    /// sampled at the midpoints of six steps per minute.
    fun exposure(minutes: Double, ppO2At: (Double) -> Double): Pair<Double, Double> {
        if (!(minutes > 0)) return 0.0 to 0.0
        val steps = maxOf(1, (minutes * 6).roundedUp().toInt())
        val dt = minutes / steps
        var totalCns = 0.0
        var totalOtu = 0.0
        for (i in 0 until steps) {
            val ppO2 = ppO2At((i + 0.5) / steps)
            totalCns += cns(ppO2, dt)
            totalOtu += otu(ppO2, dt)
        }
        return totalCns to totalOtu
    }
}
