/*
 * Holds every tunable input of a dive plan in one mutable, serializable data class: gradient
 * factors stored as fractions, rates, stop spacing, gas limits, breathing rates and the
 * environment. Two derived properties read the current field values on each access, so edits take
 * effect at the next read. The two transient flags are left out of serialized output.
 */
package com.rendavan.divekit

import com.rendavan.gasselection.GasConstraints
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Gradient factors are fractions, so the defaults 30/100 and 70/100 become 0.3 and 0.7. The
 * transient flags still take part in equals and copy.
 */
@Serializable
public data class PlannerSettings(
    public var gfLow: Double = 30.0 / 100.0,
    public var gfHigh: Double = 70.0 / 100.0,

    public var descentRate: Double = 20.0,        // m/min
    public var ascentRate: Double = 9.0,           // m/min
    public var decoAscentRate: Double = 3.0,       // m/min
    public var stopIncrement: Double = 3.0,        // meters
    public var lastStopDepth: Double = 3.0,        // meters

    public var gasSwitchMinutes: Double = 1.0,     // min

    public var maxPPO2Bottom: Double = 1.4,
    public var maxPPO2Deco: Double = 1.6,
    public var minPPO2: Double = 0.18,
    public var maxEND: Double = 30.0,

    /** Whether oxygen counts as narcotic. */
    public var o2Narcotic: Boolean = true,
    /** Optional maximum gas density. */
    public var maxDensity: Double? = null,
    public var maxDensityOC: Double = 5.8,
    public var maxDensityCC: Double = 5.2,

    public var rmvBottom: Double = 20.0,           // L/min SAC at bottom
    public var rmvDeco: Double = 15.0,             // L/min SAC during deco

    /** Whether level time includes the descent. Defaults to true. */
    public var levelTimeIncludesDescent: Boolean = true,

    /** Optional continuous-stops toggle; null when not set. */
    public var continuousStops: Boolean? = null,

    /** Optional stop-calculation model override. Null means [DecoModel.zhl16c]. */
    public var decoModelChoice: DecoModel? = null,

    /** Where the dive happens. See [DiveEnvironment]. */
    public var environment: DiveEnvironment = DiveEnvironment(),

    // Not serialized; decoding resets it to true.
    @Transient
    public var everyStopAtLeastOneMinute: Boolean = true,

    // Not serialized; decoding resets it to false.
    @Transient
    public var wholeMinuteStops: Boolean = false,
) {

    /**
     * Reads fall back to zhl16c without changing decoModelChoice; any write makes the choice
     * non-null, so it is then serialized explicitly.
     */
    public var decoModel: DecoModel
        get() = decoModelChoice ?: DecoModel.zhl16c
        set(v) { decoModelChoice = v }

    /**
     * Builds a new GasConstraints on each read. The diluent density limit is never below 6.2: a
     * maxDensityOC of 5.8 gives 6.2, while 6.5 stays 6.5.
     */
    public val gasConstraints: GasConstraints
        get() = GasConstraints(
            bottomMaxPPO2 = maxPPO2Bottom,
            decoMaxPPO2 = maxPPO2Deco,
            minPPO2 = minPPO2,
            maxEND = maxEND,
            o2Narcotic = o2Narcotic,
            maxDensity = maxOf(6.2, maxDensityOC),
            preferredDensity = maxDensityOC,
        )
}
