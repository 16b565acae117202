/*
 * Converts cylinder water capacity in liters to and from a displayed unit: liters pass through
 * unchanged, and cubic feet mean rated gas volume at a given working pressure. display and
 * toWaterLiters branch on the enum and delegate to the companion conversions, and format builds
 * its text from display.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/** Volume-display unit.
 *
 *  Values are kept in normalized **water-capacity liters**; this is a presentation-only
 *  conversion. The metric-L <-> cubic-foot math assumes an ideal gas. */
@Serializable
enum class VolumeUnit {
    liters, cubicFeet;

    /** Unit label. */
    val symbol: String get() = if (this == liters) "L" else "cu ft"

    /** Convert the normalized water-capacity liters to a displayable value. */
    fun display(waterLiters: Double, workingPressure: Double): Double =
        if (this == liters) waterLiters else ratedCubicFeet(waterLiters, workingPressure)

    /** Convert a displayed value -> normalized water-capacity liters. */
    fun toWaterLiters(v: Double, workingPressure: Double): Double =
        if (this == liters) v else waterLiters(v, workingPressure)

    /** Metric is rounded to one decimal and shown with "L"; imperial shows whole cubic feet. */
    fun format(waterLiters: Double, workingPressure: Double): String {
        val v = display(waterLiters, workingPressure)
        // Scaling by 10 before rounding and dividing back keeps one decimal in the metric text.
        return if (this == liters) format("%g L", (v * 10).rounded() / 10) else format("%.0f cu ft", v)
    }

    /**
     * Working pressure is divided by the bar value of one atmosphere, so it is taken in bar. For
     * example, 12 L at 232 bar gives 12 × 232 / 1.01325 / 28.3168 ≈ 97.0 cu ft. waterLiters
     * returns 0.0 when the pressure is zero or negative.
     */
    companion object {
        private const val LITER_PER_CUFT = 28.316846592   // one cubic foot in liters
        private const val ATA_TO_BAR = 1.01325            // mean sea-level atmosphere

        /** Rated gas capacity (cu ft at 1 ATA) stored in a cylinder. */
        fun ratedCubicFeet(waterLiters: Double, workingPressure: Double): Double =
            waterLiters * workingPressure / ATA_TO_BAR / LITER_PER_CUFT

        /** Inverse: water-capacity liters for a rated cu ft at the given working pressure. */
        fun waterLiters(ratedCubicFeet: Double, workingPressure: Double): Double =
            if (workingPressure > 0) ratedCubicFeet * LITER_PER_CUFT * ATA_TO_BAR / workingPressure else 0.0
    }
}
