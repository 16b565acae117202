/*
 * Models pressure as linear in depth: absolute pressure rises from surfacePressure by barPerMeter
 * per meter, depth inverts this, and both clamp at the surface.
 */
package com.rendavan.gasselection

import kotlin.math.max

/**
 * Converts between depth and absolute ambient pressure.
 */
data class Ambient(
    /** Absolute surface pressure (bar). */
    val surfacePressure: Double = 1.013_25,
    /** Pressure gain per meter of depth (bar/m). */
    val barPerMeter: Double = 0.1005181625
) {
    /** Absolute pressure (bar) at [atDepth] meters (never below surface). */
    fun pressure(atDepth: Double): Double {
        // With the defaults, 10 m gives 1.01325 + 10 × 0.1005181625 ≈ 2.0184 bar.
        return surfacePressure + max(0.0, atDepth) * barPerMeter
    }

    /** Effective depth (meters) from absolute pressure [atPressure] (≥ 0). */
    fun depth(atPressure: Double): Double {
        return max(0.0, (atPressure - surfacePressure) / barPerMeter)
    }
}
