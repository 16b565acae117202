/*
 * Holds nitrogen and helium tensions for 16 compartments and advances them in place with the
 * Schreiner equation through expose or stay. Ceiling and gradient-factor readings blend each
 * compartment's N2 and He a/b coefficients by its gas load through mValue. Because the arrays are
 * mutated, plan on copy() to keep an original unchanged.
 */
package com.rendavan.divekit

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max

/**
 * Tissue-loading state for a 16-compartment Bühlmann model under an arbitrary
 * (possibly varying — ascents, multi-level, descents-while-deco) ambient profile,
 * using the Schreiner equation. All pressures are absolute (bar).
 */
class TissueState(
    val pN2: DoubleArray,
    val pHe: DoubleArray,
    val env: DiveEnvironment,
    val model: DecoModel,
) {
    /**
     * Starts saturated with air at the surface, with no helium.
     */
    constructor(env: DiveEnvironment = DiveEnvironment(), model: DecoModel = DecoModel.zhl16c) : this(
        DoubleArray(16) { (env.surfacePressure - alveolarWaterVapor) * Gas.air.n2 },
        DoubleArray(16),
        env,
        model,
    )

    /** Independent copy with its own tension arrays. */
    fun copy(): TissueState = TissueState(pN2.copyOf(), pHe.copyOf(), env, model)

    /** Array-content equality. */
    override fun equals(other: Any?): Boolean =
        other is TissueState && pN2.contentEquals(other.pN2) && pHe.contentEquals(other.pHe) &&
            env == other.env && model == other.model

    override fun hashCode(): Int = 31 * pN2.contentHashCode() + pHe.contentHashCode()

    /**
     * Advance loading for [minutes] at a ramp from [from] to [to] (depths) with a single [gas].
     * Use depths equal for a level stop.
     */
    fun expose(from: Double, to: Double, minutes: Double, gas: Gas) {
        // The negated test also rejects zero, negative and NaN durations, leaving the tensions
        // untouched.
        if (!(minutes > 0.0)) return
        val pStart = env.pressure(from) - alveolarWaterVapor
        // Bar per minute, later scaled by each gas fraction; 3 bar gained over 3 min gives 1.0,
        // and equal depths give 0.
        val rate = (env.pressure(to) - env.pressure(from)) / minutes
        val fN2 = gas.n2; val fHe = gas.he
        for (i in 0 until 16) {
            // Each compartment uses its own half-time, so fast ones move further toward the
            // inspired pressure in the same interval.
            pN2[i] = schreiner(pN2[i], pStart * fN2, rate * fN2, minutes, ZHL16C.n2HalfTimes[i])
            pHe[i] = schreiner(pHe[i], pStart * fHe, rate * fHe, minutes, ZHL16C.heHalfTimes[i])
        }
    }

    /** Convenience: stay at depth [at] for [minutes] on [gas]. */
    fun stay(at: Double, minutes: Double, gas: Gas) = expose(at, at, minutes, gas)

    /** Combines N2 and He a/b coefficients by partial pressure for compartment [i]; null when it holds no gas. */
    private inline fun <T> mValue(i: Int, block: (pTotal: Double, a: Double, b: Double) -> T): T? {
        val pT = pN2[i] + pHe[i]
        if (!(pT > 0.0)) return null
        // Only the N2 a coefficient comes from the model; N2 b and the He coefficients are ZHL16C's.
        val a = (pN2[i] * model.n2A[i] + pHe[i] * ZHL16C.heA[i]) / pT
        val b = (pN2[i] * ZHL16C.n2B[i] + pHe[i] * ZHL16C.heB[i]) / pT
        return block(pT, a, b)
    }

    /** Shallowest (lowest absolute pressure) ambient pressure every compartment tolerates at gradient factor [gf]. */
    fun toleratedAmbientPressure(gf: Double): Double {
        var pTol = 0.0
        for (i in 0 until 16) {
            // Bühlmann limit scaled by gf; with gf 1.0, pT 3.0, a 0.5 and b 0.8 this gives (3.0 -
            // 0.5) / 1.25 = 2.0 bar.
            val m = mValue(i) { pT, a, b ->
                (pT - a * gf) / (gf / b + 1.0 - gf)
            } ?: continue
            // The most loaded compartment governs, and starting from 0.0 means the result never
            // drops below zero.
            pTol = max(pTol, m)
        }
        return pTol
    }

    /** Ceiling depth (m) honoring gradient factor [gf]. */
    fun ceiling(gf: Double): Double = env.depth(toleratedAmbientPressure(gf))

    /** Current gradient factor (%) relative to the M-value at ambient pressure, measured at [atDepth]. */
    fun gradientFactor(atDepth: Double): Double {
        val pAmb = env.pressure(atDepth)
        // Stays negative infinity if every compartment is empty.
        var maxGf = Double.NEGATIVE_INFINITY
        for (i in 0 until 16) {
            // With pAmb 1.0, a 0.5 and b 0.8 the M-value is 1.75, so pT 1.3 yields 0.3 / 0.75 =
            // 0.4, reported as 40; undersaturated compartments go negative.
            val gf = mValue(i) { pT, a, b ->
                (pT - pAmb) / (a + pAmb / b - pAmb)
            } ?: continue
            maxGf = max(maxGf, gf)
        }
        return maxGf * 100.0
    }

    companion object {
        /** Schreiner equation. [pt] tension at start, [pi] inspired partial pressure,
            [r] rate of change of inspired pressure (bar/min), [t] duration (min). */
        fun schreiner(pt: Double, pi: Double, r: Double, t: Double, halfTime: Double): Double {
            val k = ln(2.0) / halfTime
            // With r 0, pt 0, pi 1 and t equal to the half-time, this returns 1 - 0.5 = 0.5, so
            // half the gap is closed.
            return pi + r * (t - 1.0 / k) - (pi - pt - r / k) * exp(-k * t)
        }
    }
}
