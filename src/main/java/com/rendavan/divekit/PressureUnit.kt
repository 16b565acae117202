/*
 * Pressure units where bar is the canonical stored value and psi is converted by a fixed factor
 * both ways.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
enum class PressureUnit {
    bar, psi;

    val symbol: String get() = name

    /** Converts from the canonical bar to this unit, for display. */
    fun display(bar: Double): Double =
        if (this == PressureUnit.bar) bar else bar * UnitConstants.psiPerBar

    /** Converts from this unit back to the canonical bar. */
    fun toBar(v: Double): Double =
        if (this == bar) v else v / UnitConstants.psiPerBar

    /**
     * For example, 200 bar in psi displays as 2900.76 before formatting, with the case name as
     * symbol.
     */
    fun format(bar: Double): String = com.rendavan.divekit.format("%.0f %@", display(bar), symbol)
}
