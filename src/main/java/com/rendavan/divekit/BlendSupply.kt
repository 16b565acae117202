/*
 * Describes a gas source the solver can draw from, with its mix, pressure, volume, enabled flag
 * and outlet temperature. The Tank constructor builds a cylinder-kind supply that mirrors a tank,
 * linked by tankID, and the companion migrates stored outlet temperatures. Display text comes from
 * the gas badge and the kind title.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/**
 * A gas source for the blend solver: a storage bottle, a compressor, or a mirrored cylinder.
 */
@Serializable(with = BlendSupplySerializer::class)
data class BlendSupply(
    override var id: String = newId(),
    var o2: Double,
    var he: Double = 0.0,
    var kind: Kind = Kind.bottle,
    var pressure: Double,
    var volume: Double = 50.0,
    var enabled: Boolean = true,
    /** Id of the tank this supply mirrors, when set. */
    var tankID: String? = null,
    /** Outlet temperature in °C. */
    var outletC: Double = defaultOutletC,
) : Identifiable {
    // A missing value or the old 15 °C default maps to the current default.
    companion object {
        const val defaultOutletC = 25.0
        const val legacyDefaultOutletC = 15.0
        /**
         * An explicit 15.0 cannot be told apart from the legacy default, so it also becomes 25.0;
         * any other value, such as 18.0, is kept.
         */
        internal fun migratedOutlet(rawValue: Double?): Double {
            val value = rawValue ?: return defaultOutletC
            return if (value == legacyDefaultOutletC) defaultOutletC else value
        }
    }

    @Serializable
    enum class Kind {
        bottle, compressor, cylinder;

        val title: String
            get() = when (this) {
                bottle -> "储气瓶"
                compressor -> "压缩机"
                cylinder -> "气瓶"
            }
    }

    val gas: Gas get() = Gas.percent(o2, he)
    val isCompressor: Boolean get() = kind == Kind.compressor

    /**
     * Pressure falls back to workingPressure when the tank has no filledPressure, and outletC
     * keeps the default.
     */
    constructor(cylinder: Tank, id: String = newId(), enabled: Boolean = true) : this(
        id = id,
        o2 = cylinder.o2,
        he = cylinder.he,
        kind = Kind.cylinder,
        pressure = cylinder.filledPressure ?: cylinder.workingPressure,
        volume = cylinder.totalWaterVolume,
        enabled = enabled,
        tankID = cylinder.id,
    )

    val name: String get() = "${gas.badge} ${kind.title}"
}
