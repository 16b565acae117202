/*
 * Learns correction factors for the blend thermal model from measured fills, keeping each as a
 * rolling list of at most cap samples. The companion's heatSample, coolSample and outletSample
 * turn one fill's measurements into a sample, which add or addOutlet then clamp and append.
 * Readers get recency-weighted means through heatFactor, coolFactor, spread and outletC, falling
 * back to 1.0 or null when a list is empty. Cool samples stored under an older basis are converted
 * once by rebase, which records the new basis in coolBase.
 */
package com.rendavan.divekit

import kotlin.math.abs
import kotlin.math.ln
import kotlinx.serialization.Serializable

/**
 * Self-calibrating correction layer over [BlendThermalModel].
 *
 * Keeps the last [cap] samples of each learned quantity:
 *  - **heat** — correction factor for the gas heating predicted by the model.
 *  - **cool** — correction factor for the model's cool-down (`hOut`).
 *  - **offsets** — regulation offsets (°C) seen per fill.
 *  - **outlet** — measured regulator outlet temperatures (°C).
 */
@Serializable(with = ThermalCalibrationSerializer::class)
data class ThermalCalibration(
    var heat: List<Double> = emptyList(),
    var cool: List<Double> = emptyList(),
    var offsets: List<Double> = emptyList(),
    var outlet: List<Double> = emptyList(),
    /** Basis of [cool] samples. 2 = ratios against the model's current `hOut`;
     * lower values mark legacy samples that [rebase] converts. */
    var coolBase: Int = 2,
) {
    /** Converts legacy cool samples to ratios against the current `hOut`
     * of [mode]. Idempotent. */
    fun rebase(mode: CoolingMode) {
        // Returning early once the basis is 2 is what makes repeated calls harmless.
        if (coolBase >= 2) return
        val factor = mode.legacyHOut / mode.hOut
        // Each legacy sample is rescaled by the ratio of the old to the current hOut, so a sample
        // of 1.0 with legacyHOut twice hOut becomes 2.0, then clamped to the same 0.2–5.0 range
        // that add uses.
        cool = cool.map { (it * factor).coerceIn(0.2, 5.0) }
        coolBase = 2
    }

    /** Learned heat correction factor; 1.0 without samples. */
    val heatFactor: Double get() = weighted(heat) ?: 1.0
    /** Learned cool-down correction factor; 1.0 without samples. */
    val coolFactor: Double get() = weighted(cool) ?: 1.0
    val count: Int get() = offsets.size
    /** Recency-weighted mean absolute offset seen, for the UI. */
    val spread: Double? get() = weighted(offsets.map { abs(it) })

    /** Records a measured regulator outlet temperature, clamped to
     * [outletRange]. Non-finite values are ignored. */
    fun addOutlet(x: Double) {
        if (x.isInfinite() || x.isNaN()) return
        // The list is replaced rather than mutated, and takeLast drops the oldest entries once
        // more than cap are held.
        outlet = (outlet + x.coerceIn(outletRange.lowerBound, outletRange.upperBound))
            .takeLast(cap)
    }

    /** Recency-weighted outlet temperature, or null without samples. */
    val outletC: Double? get() = weighted(outlet)

    /**
     * Heat and cool samples are skipped when null or non-finite, but the offset is appended on
     * every call, so count tracks recorded fills up to cap.
     */
    fun add(heat: Double?, cool: Double?, offset: Double) {
        if (heat != null && !heat.isInfinite() && !heat.isNaN())
            this.heat = (this.heat + heat.coerceIn(0.2, 5.0)).takeLast(cap)
        if (cool != null && !cool.isInfinite() && !cool.isNaN())
            this.cool = (this.cool + cool.coerceIn(0.2, 5.0)).takeLast(cap)
        offsets = (offsets + offset).takeLast(cap)
    }

    companion object {
        /**
         * Shared window for all four lists; with weighted's 1..n weights a full list gives the
         * newest sample 10/55 of the mean, and [1.0, 1.2, 1.4] averages to (1.0 + 2.4 + 4.2) / 6 ≈
         * 1.27.
         */
        const val cap = 10

        /** Minimum window (minutes) and temperature excess (°C) for a cool-down sample. */
        const val coolSampleMinutes = 5.0
        const val coolSampleMinExcess = 1.0
        val outletRange = DoubleRange(0.0, 40.0)

        /** Recency-weighted mean of a sample list (newest last = heaviest). */
        internal fun weighted(v: List<Double>): Double? =
            if (v.isEmpty()) null else v.mapIndexed { i, x -> x * (i + 1) }.sum() / v.indices.sumOf { it + 1.0 }

        /** Outlet temperature (°C) whose simulated wall temperature, [minutesAfterStop]
         * after the stop, matches [measuredWallC]; found by bisection within
         * [outletRange] and clamped to it. Null when the fill rose no more than
         * 0.5 °C above the settled temperature or the measurement isn't finite. */
        fun outletSample(
            model: BlendThermalModel,
            from: ThermalState,
            adding: Gas,
            to: Double,
            rate: Double,
            minutesAfterStop: Double,
            measuredWallC: Double,
        ): Double? {
            // A fill ending no more than 0.5 °C above the settled temperature gives too little
            // signal to fit an outlet temperature.
            if (to <= from.settled + 0.5 || measuredWallC.isInfinite() || measuredWallC.isNaN()) return null
            // Bisection assumes the simulated wall temperature rises with the outlet temperature.
            var lo = outletRange.lowerBound
            var hi = outletRange.upperBound
            fun wall(p: Double): Double {
                // Each trial works on a copy so the caller's model keeps its own outletC; the fill
                // is simulated to its stop and then stepped forward by the wait, with negative
                // waits counted as zero.
                val m = model.copyModel()
                m.outletC = p
                return m.step(m.stopReading(from, adding, to, rate).state, minutes = maxOf(0.0, minutesAfterStop)).wallC
            }
            // Measurements beyond what the range's ends produce are clamped to the nearest bound
            // instead of searched.
            if (measuredWallC <= wall(lo)) return lo
            if (measuredWallC >= wall(hi)) return hi
            // Thirty halvings shrink the 40 °C interval to about 40 / 2^30 ≈ 4e-8 °C, and each
            // halving runs one full simulation.
            repeat(30) {
                val mid = (lo + hi) / 2
                if (wall(mid) < measuredWallC) lo = mid else hi = mid
            }
            return (lo + hi) / 2
        }

        /** Heat factor implied by one fill: [current] scaled by the actual over the
         * predicted gas temperature rise. Null when the predicted rise is 0.5 °C or less. */
        fun heatSample(
            model: BlendThermalModel,
            gas: Gas,
            stopReading: Double,
            actualSettled: Double,
            predictedGasC: Double,
            startGasC: Double,
            current: Double,
        ): Double? {
            // The model recovers the actual gas temperature from the settled and stop readings.
            val gasTemperature = model.gasTemperature(actualSettled, gas, stopReading)
            val predictedRise = predictedGasC - startGasC
            // The negated comparison also returns null when the predicted rise is NaN.
            if (!(abs(predictedRise) > 0.5)) return null
            // Predicted rise 20 °C, actual rise 15 °C and current 1.0 give 0.75; the 0.01 floor
            // keeps the factor positive when the gas ended cooler than it started.
            return current * maxOf((gasTemperature - startGasC) / predictedRise, 0.01)
        }

        /** Cool-down factor from the decay rates of the model's and the real
         * temperature excess over [minutes]. Null for short windows, small
         * excesses or no modelled decay. */
        fun coolSample(modelExcess: Pair<Double, Double>, realExcess: Pair<Double, Double>, minutes: Double, current: Double): Double? {
            // Both excesses must exceed 1 °C at both ends over at least 5 minutes, so each
            // logarithm below takes a ratio of positive values.
            if (minutes >= coolSampleMinutes && modelExcess.first > coolSampleMinExcess && modelExcess.second > coolSampleMinExcess
                && realExcess.first > coolSampleMinExcess && realExcess.second > coolSampleMinExcess) {
                // Exponential decay rate per minute: an excess falling from 10 to 5 °C over 10
                // minutes gives ln 2 / 10 ≈ 0.069.
                val model = ln(modelExcess.first / modelExcess.second) / minutes
                val actual = ln(realExcess.first / realExcess.second) / minutes
                if (model > 1e-4 && actual > 0.0) {
                    // If the real excess decays at half the modelled rate the factor halves; one
                    // sample moves current by at most a factor of two either way.
                    return current * (actual / model).coerceIn(0.5, 2.0)
                }
            }
            return null
        }
    }
}
