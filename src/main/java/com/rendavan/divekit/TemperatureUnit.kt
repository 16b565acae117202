/*
 * Converts between stored Celsius values and the chosen display unit.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/** Temperature display unit. Values are kept in °C; Fahrenheit
 * is only a presentation choice. */
@Serializable
enum class TemperatureUnit {
    celsius, fahrenheit;

    val symbol: String get() = if (this == celsius) "°C" else "°F"
    /**
     * For example, 20 °C displays as 20 * 9 / 5 + 32 = 68 °F, and toCelsius reverses it exactly.
     */
    fun display(c: Double): Double = if (this == celsius) c else c * 9 / 5 + 32
    fun toCelsius(v: Double): Double = if (this == celsius) v else (v - 32) * 5 / 9
}
