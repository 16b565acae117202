/*
 * Converts kilogram weights to and from the chosen display unit, using one pound factor in both
 * directions.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
enum class WeightUnit {
    kilograms,
    pounds;

    val symbol: String
        get() = if (this == kilograms) "kg" else "lb"

    fun display(kg: Double): Double =
        if (this == kilograms) kg else kg * UnitConstants.poundsPerKilogram

    fun toKilograms(v: Double): Double =
        if (this == kilograms) v else v / UnitConstants.poundsPerKilogram
}
