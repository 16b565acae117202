/*
 * Records a failed step with its gas, supply name, and needed, source and reached pressures, all
 * mutable after creation.
 */
package com.rendavan.divekit

data class EqualisationFailure(
    var limit: Limit = Limit.equalisation,
    var step: Int,
    var gas: Gas,
    var supplyName: String,
    var neededPressure: Double,
    var sourcePressure: Double,
    var reachedPressure: Double,
) {
    /**
     * Names which constraint stopped the step; new failures default to equalisation.
     */
    enum class Limit {
        equalisation,
        compressor,
        booster,
    }
}
