/*
 * Defines the reserve policies and turns each into one fraction of the starting supply. Encoding
 * of the sealed type goes through GasReserveRuleSerializer, which writes its own keys. The
 * @SerialName tags on the cases do not shape that output.
 */
package com.rendavan.divekit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A policy for how much of a gas supply must be held back as a safety
 * reserve.
 *
 * Every rule resolves to a single fraction of the starting supply.
 *
 * The `Custom` rule stores a raw percent, but that value is clamped into
 * the supported range before it is converted to a fraction.
 */
@Serializable(with = GasReserveRuleSerializer::class)
sealed class GasReserveRule {
    @Serializable @SerialName("none") data object None: GasReserveRule()
    @Serializable @SerialName("thirds") data object Thirds: GasReserveRule()
    @Serializable @SerialName("half") data object Half: GasReserveRule()
    /**
     * The percent is stored exactly as given, out-of-range values included. Only fraction applies
     * the clamp.
     */
    @Serializable @SerialName("custom") data class Custom(val percent: Double): GasReserveRule()

    /// Share of the starting supply held back as reserve.
    val fraction: Double
        get() = when (this) {
            // Thirds gives 0.333…, and Half gives 0.5.
            None -> 0.0
            Thirds -> 1.0 / 3.0
            Half -> 0.5
            is Custom -> InputRange.clamp(percent, InputRange.reservePercent) / 100.0
        }

    companion object {
        /// The default policy: hold back the classic rule of thirds.
        val default: GasReserveRule
            get() = Thirds
    }
}
