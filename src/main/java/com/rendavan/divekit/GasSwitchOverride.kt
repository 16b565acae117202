/*
 * Holds a serializable gas switch at a depth, marked as applying during descent or ascent.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
data class GasSwitchOverride(
    @Serializable(with = GasSerializer::class)
    val gas: Gas,
    val depth: Double,
    val phase: Phase,
) {
    @Serializable
    enum class Phase {
        descent,
        ascent,
    }
}
