/*
 * Converts depths between canonical meters and meters or feet for display, using 3.28084 feet per
 * meter; meters passes values through unchanged.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
enum class DepthUnit {
    /**
     * For feet, display multiplies and toMeters divides by 3.28084; for example, 30 m displays as
     * about 98.4 ft.
     */
    meters, feet;

    /** Symbol for the depth unit ("m" / "ft"). */
    val symbol: String get() = if (this == meters) "m" else "ft"

    val rateSymbol: String get() = "$symbol/min"

    /** Convert a depth (m) to display units — for showing a magnitude. */
    fun display(m: Double): Double = if (this == meters) m else m * UnitConstants.feetPerMeter

    /** Convert a value expressed in display units back to meters. */
    fun toMeters(v: Double): Double = if (this == meters) v else v / UnitConstants.feetPerMeter

    /** Format a canonical meters value in this unit: "30 m" / "98 ft". */
    fun format(m: Double): String = com.rendavan.divekit.format("%.0f %@", display(m), symbol)
}
