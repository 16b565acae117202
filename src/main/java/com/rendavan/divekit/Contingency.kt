/*
 * Models a dive contingency as a sealed set of serializable variants, each encoded under its own
 * serial name.
 */
package com.rendavan.divekit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Contingency {
    @Serializable
    @SerialName("standard")
    data object Standard : Contingency()

    @Serializable
    @SerialName("longer")
    data class Longer(val minutes: Double) : Contingency()

    @Serializable
    @SerialName("deeper")
    data class Deeper(val meters: Double) : Contingency()

    @Serializable
    @SerialName("lostGas")
    data class LostGas(val tankID: String) : Contingency()

    companion object {
        /**
         * These getters build a new instance on every read. Both defaults use 5.0, as minutes for
         * Longer and as meters for Deeper.
         */
        val defaultLonger: Contingency get() = Longer(5.0)
        val defaultDeeper: Contingency get() = Deeper(5.0)
    }
}
