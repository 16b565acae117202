package com.rendavan.divekit

/**
 * Unit-conversion and physical constants.
 */
object UnitConstants {
    /** Surface standard atmosphere in bar. */
    const val atm: Double = 1.01325

    /** Psi per bar. */
    const val psiPerBar: Double = 14.5038

    /** Feet per meter. */
    const val feetPerMeter: Double = 3.28084

    /** Pounds per kilogram. */
    const val poundsPerKilogram: Double = 2.20462262

    /** Litres per cubic foot. */
    const val litersPerCubicFoot: Double = 28.316846592
}
