/*
 * Gathers the tank's fill sources into one settings object. `from` keeps only the enabled
 * `GasSource` entries. It then picks at most two premixes in blend order and the first helium,
 * oxygen and air source. Any bank pressure that is missing becomes unlimited.
 */
package com.rendavan.divekit

/**
 * Snapshot of the tank's fill sources — what's available to fill from,
 * with limits.
 */
data class FillOptions(
    var topGas: Gas = Gas.air,
    var heliumFirst: Boolean = true,
    var allowBleed: Boolean = true,
    /** Up to two prioritized premixes (sorted by blend order). */
    var premixes: List<GasSource> = emptyList(),
    var heliumAvailable: Boolean = true,
    var oxygenAvailable: Boolean = true,
    /** Source bank pressures; POSITIVE_INFINITY == unlimited. */
    var heliumSourcePressure: Double = Double.POSITIVE_INFINITY,
    var oxygenSourcePressure: Double = Double.POSITIVE_INFINITY,
    var topSourcePressure: Double = Double.POSITIVE_INFINITY
) {
    companion object {
        /**
         * Project a list of GasSource entries into a [FillOptions], using only enabled sources.
         * A null `topGas` falls back to the air source's gas, or plain air if there is none.
         */
        fun from(
            sources: List<GasSource>,
            topGas: Gas? = null,
            heliumFirst: Boolean = true,
            allowBleed: Boolean = true
        ): FillOptions {
            val enabled = sources.filter { it.enabled }
            val premixes = enabled.filter { it.role == GasSource.Role.premix }
                .sortedWith { a, b ->
                    when {
                        // A sorts before b when blendOrder(a, b) holds, and after it when
                        // blendOrder(b, a) holds. Otherwise they tie and keep their input order,
                        // because sortedWith is stable. With three premixes, only the first two
                        // after sorting survive take(2).
                        Gas.blendOrder(a.gas, b.gas) -> -1
                        Gas.blendOrder(b.gas, a.gas) -> 1
                        else -> 0
                    }
                }
                .take(2)

            // Only the first enabled source of each role counts, and later duplicates are ignored.
            // A missing helium or oxygen source sets the matching availability flag to false.
            val he = enabled.firstOrNull { it.role == GasSource.Role.helium }
            val o2 = enabled.firstOrNull { it.role == GasSource.Role.oxygen }
            val air = enabled.firstOrNull { it.role == GasSource.Role.air }

            // When the caller passes topGas, the top source is treated as unlimited even if an air
            // source exists. Only a null topGas makes the air source supply both the gas and the
            // pressure limit.
            return FillOptions(
                topGas = topGas ?: air?.gas ?: Gas.air,
                heliumFirst = heliumFirst,
                allowBleed = allowBleed,
                premixes = premixes,
                heliumAvailable = he != null,
                oxygenAvailable = o2 != null,
                heliumSourcePressure = he?.pressure ?: Double.POSITIVE_INFINITY,
                oxygenSourcePressure = o2?.pressure ?: Double.POSITIVE_INFINITY,
                topSourcePressure = if (topGas != null) Double.POSITIVE_INFINITY
                    else (air?.pressure ?: Double.POSITIVE_INFINITY)
            )
        }
    }
}
