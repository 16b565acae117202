/*
 * Predicts the gas temperature after a pressure drop through a regulator by holding enthalpy
 * constant. table fetches or builds a ladder of outlet temperatures spaced every grid bar below
 * the supply pressure. Each rung is solved top-down with Newton steps, with bisection as a
 * fallback, and Table.outletKelvin interpolates between rungs. Ladders are cached per gas, rounded
 * pressure and rounded inlet temperature behind a lock, while the build itself runs outside the
 * lock.
 */
package com.rendavan.divekit

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Regulator throttling as an isenthalpic expansion: the outlet temperature
 * solves h(P0,T0) = h(P1,T1) with GERG-2008 enthalpies, tabulated per gas,
 * supply pressure and inlet temperature.
 */
object Throttling {

    /** Pressure spacing of the throttle ladder rungs, in bar. */
    const val grid = 2.0

    /** Cache keyed by gas composition, rounded supply pressure and rounded
     - inlet temperature; cleared once it grows past 256 entries. Guarded
     - by `lock`. */
    private val cache = HashMap<Key, Table>()
    private val lock = Any()

    /**
     * Data-class equality lets requests with equal rounded values share one cache entry.
     */
    private data class Key(val o2: Double, val he: Double, val ps: Double, val t: Double)

    /** One isenthalpic throttle ladder: kelvin[i] is the outlet temperature
     - at line pressure i×grid bar gauge, for gas supplied at `source` bar
     - gauge and `inletK`. Immutable. */
    class Table internal constructor(
        val source: Double,
        val inletK: Double,
        internal val kelvin: DoubleArray,
    ) {
        /** Outlet K at `toGauge` bar, linear between rungs; at or above the
         - source pressure, or with no rungs, the outlet is the inlet. */
        fun outletKelvin(toGauge: Double): Double {
            // The negated comparison also returns the inlet temperature when toGauge is NaN.
            if (!(toGauge < source) || kelvin.isEmpty()) return inletK
            val idx = minOf((max(toGauge, 0.0) / grid).toInt(), kelvin.size - 1)
            val lower = kelvin[idx]
            val upper = if (idx + 1 < kelvin.size) kelvin[idx + 1] else inletK
            // The top interval runs from the last rung up to the source pressure, where the outlet
            // equals the inlet. For example, with source 200 and toGauge 199, idx is 99 (198 bar)
            // and t is 0.5, so the result lies halfway between kelvin[99] and inletK.
            val upperEnd = if (idx + 1 < kelvin.size) (idx + 1) * grid else source
            val t = min(
                max((max(toGauge, 0.0) - idx * grid) / max(upperEnd - idx * grid, 1e-9), 0.0),
                1.0,
            )
            return lower + (upper - lower) * t
        }
    }

    /**
     * Outlet temperature (K) for flow from `fromGauge` down to `toGauge` bar
     * at inlet temperature `inletK`. Without flow (from not above to) or with
     * non-finite pressures the outlet is the inlet temperature.
     */
    fun outletKelvin(gas: Gas, fromGauge: Double, toGauge: Double, inletK: Double): Double =
        if (fromGauge <= toGauge + 1e-6 || fromGauge.isInfinite() || fromGauge.isNaN()
            || toGauge.isInfinite() || toGauge.isNaN()
        ) inletK else table(gas, fromGauge, inletK).outletKelvin(toGauge)

    /**
     * The cached throttle ladder for this gas, supply pressure and inlet
     * temperature; built on a cache miss.
     */
    fun table(gas: Gas, fromGauge: Double, inletK: Double): Table {
        // Pressure is scaled by 2 and temperature by 10 before rounding, so nearby requests share
        // a ladder. The ladder is then built from the key's values, not the caller's exact ones.
        val key = Key(gas.o2, gas.he, rounded(fromGauge * 2) / 2, rounded(inletK * 10) / 10)
        synchronized(lock) { cache[key] }?.let { return it }
        val built = build(gas, key.ps, key.t)
        synchronized(lock) {
            // Clearing the whole map bounds memory without tracking which entries are used.
            if (cache.size > 256) cache.clear()
            cache[key] = built
        }
        return built
    }

    // MARK: - Solver (GERG-2008)

    internal fun enthalpy(gas: Gas, tempK: Double, gauge: Double): Double? {
        // Gauge bar becomes absolute bar by adding 1.01325, then is multiplied by 100 to give kPa.
        val h = GERG2008.enthalpy(tempK, 100 * (gauge + UnitConstants.atm), gas.o2, gas.n2, gas.he)
        return if (h == null || h.isInfinite() || h.isNaN()) null else h
    }

    /** Solve h(p, T) = h(start) for T down the pressure ladder. */
    internal fun build(gas: Gas, ps: Double, tin: Double): Table {
        val h0 = if (ps > 0) enthalpy(gas, tin, ps) else null
        // A non-positive supply pressure or a failed enthalpy yields a table with no rungs, so
        // every lookup returns the inlet temperature.
        if (h0 == null) return Table(source = ps, inletK = tin, DoubleArray(0))
        // For example, 200 bar gives 100 rungs at 0–198 bar, and 201 bar gives 101 rungs reaching
        // 200 bar.
        val rungs = ceil(ps / grid).toInt()
        val kelvin = DoubleArray(rungs) { tin }
        var guess = tin
        // Walking down from the highest rung seeds each solve with the answer from the rung just
        // above, which is close because rungs are only grid bar apart.
        for (rung in rungs - 1 downTo 0) {
            guess = solve(gas, h0, rung * grid, guess, tin)
            kelvin[rung] = guess
        }
        return Table(source = ps, inletK = tin, kelvin = kelvin)
    }

    /**
     * One rung at line pressure `p`: Newton with a finite-difference slope
     * from the neighbouring rung's guess, then bisection if Newton fails.
     */
    internal fun solve(gas: Gas, h0: Double, p: Double, guess0: Double, tin: Double): Double {
        var guess = guess0
        for (attempt in 0 until 8) {
            val hNow = enthalpy(gas, guess, p) ?: break
            val hNext = enthalpy(gas, guess + 0.05, p) ?: break
            val slope = (hNext - hNow) / 0.05
            // A slope not above 1, or a NaN slope, cannot drive a Newton step, so control drops to
            // bisection.
            if (!(slope > 1.0)) break
            val step = (h0 - hNow) / slope
            guess += step
            if (abs(step) < 1e-4) return guess
        }
        // Newton failed: bisect h(T) = h0 on [max(tin - 150, 60), tin + 80] K.
        // h rises with T at fixed P; a failed enthalpy falls back to the inlet.
        var lo = max(tin - 150.0, 60.0)
        var hi = tin + 80.0
        // Forty halvings shrink the starting bracket of at most 230 K to below a nanokelvin.
        repeat(40) {
            val mid = (lo + hi) / 2.0
            val hm = enthalpy(gas, mid, p) ?: return@solve tin
            if (hm < h0) lo = mid else hi = mid
        }
        return (lo + hi) / 2.0
    }
}
