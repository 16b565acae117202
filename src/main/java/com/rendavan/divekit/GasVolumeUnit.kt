/*
 * Converts and formats gas volumes between stored liters and the chosen display unit, at
 * 28.316846592 liters per cubic foot.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/** The unit gas volumes are shown in; values are held in liters. */
@Serializable
enum class GasVolumeUnit {
    liters, cubicFeet;

    val symbol: String get() = if (this == liters) "L" else "cu ft"

    /** Liters to this unit. */
    fun display(l: Double): Double = if (this == liters) l else l / UnitConstants.litersPerCubicFoot

    /** A value in this unit back to liters. */
    fun toLiters(v: Double): Double = if (this == liters) v else v * UnitConstants.litersPerCubicFoot

    /** A volume, whole in liters, one decimal in cubic feet. */
    fun format(l: Double): String =
        if (this == liters) "%.0f L".format(l) else "%.1f cu ft".format(display(l))

    /** The unit's rate suffix: "L/min", "cu ft/min". */
    val rateSymbol: String get() = "$symbol/min"
}
