/*
 * Maps each water type to a density in kg/m³, from which barPerMeter gives the pressure gain per
 * meter of depth.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/** Water density type (kg/m³). */
@Serializable
enum class WaterType {
    salt,
    fresh,
    en13319;

    val density: Double
        get() = when (this) {
            salt -> 1025.0
            fresh -> 1000.0
            en13319 -> 1020.0
        }

    val titleKey: String
        get() = when (this) {
            salt -> "海水"
            fresh -> "淡水"
            en13319 -> "EN13319"
        }

    /**
     * Density times standard gravity gives Pa per meter, and dividing by 100 000 gives bar; salt
     * yields about 0.1005 bar/m.
     */
    val barPerMeter: Double
        get() = density * 9.80665 / 100_000.0
}
