/*
 * Lists the tank shell materials, each mapped to a fixed density value by an exhaustive when.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/** Tank shell material. */
@Serializable
enum class TankMaterial {
    aluminum, steel, carbon;

    /** Density of the shell material. */
    val density: Double get() = when (this) {
        aluminum -> 2.7
        steel -> 7.85
        carbon -> 1.8
    }
}
