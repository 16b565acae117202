package com.rendavan.divekit

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Stand-in for the GERG-2008 reference equation of state library (which can't be had here).
 * It computes real values, but with Peng–Robinson: critical constants and acentric factors of
 * O2, N2 and He, van der Waals mixing with zero binary interaction, ideal-gas heat capacities of
 * 3.5R (O2, N2) and 2.5R (He), and the Peng–Robinson enthalpy departure. Units as GERG-2008:
 * K, kPa, mol/L, J/mol. Only the members the callers use.
 */
object GERG2008 {
    /** Molar gas constant, J/(mol·K) = L·kPa/(mol·K). */
    private const val R = 8.314462618
    private val SQ2 = sqrt(2.0)

    /** Molar density [mol/L]; ierr != 0 means the input was not physical. */
    class DensityResult(val d: Double, val ierr: Int)

    /** Critical temperature K, critical pressure kPa, acentric factor. */
    private class Component(val tc: Double, val pc: Double, val omega: Double)

    private val o2 = Component(154.58, 5043.0, 0.022)
    private val n2 = Component(126.19, 3396.0, 0.037)
    private val he = Component(5.19, 227.0, -0.390)

    /** Mixture a, da/dT and b at temperature t. */
    private class Mix(val a: Double, val dadt: Double, val b: Double)

    private fun mix(t: Double, x: DoubleArray): Mix {
        var rootA = 0.0
        var dRootA = 0.0
        var b = 0.0
        listOf(o2, n2, he).forEachIndexed { i, c ->
            // κ floored at 0 (helium's negative ω would otherwise blow its α up far above Tc).
            val k = max(0.0, 0.37464 + 1.54226 * c.omega - 0.26992 * c.omega * c.omega)
            val rootAc = sqrt(0.45724 * R * R * c.tc * c.tc / c.pc)
            rootA += x[i] * rootAc * (1 + k * (1 - sqrt(t / c.tc)))
            dRootA += x[i] * -rootAc * k / (2 * sqrt(t * c.tc))
            b += x[i] * 0.07780 * R * c.tc / c.pc
        }
        return Mix(rootA * rootA, 2 * rootA * dRootA, b)
    }

    private fun valid(t: Double, p: Double, xO2: Double, xN2: Double, xHe: Double): Boolean =
        t > 0 && p >= 0 && xO2 >= 0 && xN2 >= 0 && xHe >= 0 && abs(xO2 + xN2 + xHe - 1) < 1e-3

    private fun p(t: Double, d: Double, m: Mix): Double {
        if (!(d > 0)) return 0.0
        val v = 1 / d
        if (!(v > m.b * 1.0001)) return 1e12
        return R * t / (v - m.b) - m.a / (v * v + 2 * m.b * v - m.b * m.b)
    }

    /** Bisection for the density at which the pressure is pressureKPa (gas root above Tc). */
    private fun solveDensity(t: Double, pressureKPa: Double, m: Mix): Double {
        var lo = 0.0
        var hi = 0.999 / m.b
        repeat(100) {
            val mid = (lo + hi) / 2
            if (p(t, mid, m) < pressureKPa) lo = mid else hi = mid
        }
        return (lo + hi) / 2
    }

    fun density(t: Double, pressureKPa: Double, xO2: Double, xN2: Double, xHe: Double): DensityResult {
        if (!valid(t, pressureKPa, xO2, xN2, xHe)) return DensityResult(0.0, 1)
        if (pressureKPa == 0.0) return DensityResult(0.0, 0)
        return DensityResult(solveDensity(t, pressureKPa, mix(t, doubleArrayOf(xO2, xN2, xHe))), 0)
    }

    /** (pressure kPa, compressibility Z) at temperature t K and molar density d mol/L. */
    fun pressure(t: Double, d: Double, xO2: Double, xN2: Double, xHe: Double): Pair<Double, Double> {
        if (!(d > 0) || !valid(t, 0.0, xO2, xN2, xHe)) return 0.0 to 1.0
        val pressure = p(t, d, mix(t, doubleArrayOf(xO2, xN2, xHe)))
        return pressure to pressure / (d * R * t)
    }

    /**
     * Molar enthalpy J/mol (ideal gas taken as 0 at 298.15 K) plus the Peng–Robinson departure
     * RT(Z−1) + (T·da/dT − a)/(2√2·b)·ln((v + (1+√2)b)/(v + (1−√2)b)); null on bad input.
     */
    fun enthalpy(t: Double, pressureKPa: Double, xO2: Double, xN2: Double, xHe: Double): Double? {
        if (!valid(t, pressureKPa, xO2, xN2, xHe)) return null
        val ideal = R * (3.5 * (xO2 + xN2) + 2.5 * xHe) * (t - 298.15)
        if (pressureKPa == 0.0) return ideal
        val m = mix(t, doubleArrayOf(xO2, xN2, xHe))
        val v = 1 / solveDensity(t, pressureKPa, m)
        val z = pressureKPa * v / (R * t)
        val log = ln((v + (1 + SQ2) * m.b) / (v + (1 - SQ2) * m.b))
        return ideal + R * t * (z - 1) + (t * m.dadt - m.a) / (2 * SQ2 * m.b) * log
    }
}
