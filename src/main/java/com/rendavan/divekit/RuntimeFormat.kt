/*
 * Turns minute values into whole minutes for display, with separate rules for stops, durations and
 * clock summaries.
 */
package com.rendavan.divekit

import kotlin.math.max

/**
 * Conversion from minutes to whole minutes for display. Non-finite and non-positive
 * values read 0.
 */
object RuntimeFormat {
    /** Whole minutes for a stop, rounded up and at least 1. */
    fun stop(m: Double): Int {
        if (m.isInfinite() || m.isNaN()) return 0
        // Subtract a microminute so floating-point dust doesn't round up to an extra minute.
        if (m <= 1e-9) return 0
        // max(1, …) makes any stop above 1e-9 read at least 1 minute.
        return max(1, roundedUp(m - 1e-6).toInt())
    }

    /** Whole minutes for run/total durations, rounded and at least 1. */
    fun duration(m: Double): Int {
        if (m.isInfinite() || m.isNaN()) return 0
        if (m <= 1e-9) return 0
        // A short positive duration that rounds to 0 still reads 1.
        return max(1, rounded(m).toInt())
    }

    /** Whole minutes for clock summaries, rounded. */
    fun clock(m: Double): Int {
        // Unlike stop and duration, there is no floor of 1, so very short clock values can read 0.
        if (m.isInfinite() || m.isNaN() || m <= 0) return 0
        return rounded(m).toInt()
    }
}
