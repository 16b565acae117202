/*
 * Turns the local surface pressure and water type into an Ambient model and routes
 * depth-to-pressure and pressure-to-depth conversions through it. The companion derives surface
 * pressure from altitude.
 */
package com.rendavan.divekit

import com.rendavan.gasselection.Ambient
import kotlinx.serialization.Serializable
import kotlin.math.pow

/**
 * The diver's local environment that the dive math depends on.
 */
@Serializable
data class DiveEnvironment(
    /** Local surface pressure (bar) — ~1.01325 at sea level, lower at altitude. */
    var surfacePressure: Double = UnitConstants.atm,
    /** Water type — sets the pressure gradient. */
    var water: WaterType = WaterType.salt,
) {
    /** The ambient-pressure model this environment implies. */
    val ambient: Ambient get() = Ambient(surfacePressure, water.barPerMeter)

    /**
     * ambient is built anew from the current fields on each access, so edits to surfacePressure or
     * water apply to the next call.
     */
    fun pressure(atDepth: Double): Double = ambient.pressure(atDepth)
    fun depth(atPressure: Double): Double = ambient.depth(atPressure)

    /**
     * At 0 m altitude the base term is 1, giving 1.01325 bar. The result falls as altitude rises.
     */
    companion object {
        /** Altitude (m) → surface pressure (bar), ISA barometric formula. */
        fun surfacePressure(altitudeMeters: Double): Double =
            UnitConstants.atm * (1.0 - 2.25577e-5 * altitudeMeters).pow(5.25588)
    }
}
