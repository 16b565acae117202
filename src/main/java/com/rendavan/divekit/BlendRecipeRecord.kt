/*
 * Stores a blend or top-up recipe as a serializable data class, with each Gas field written
 * through GasSerializer; id and createdAt are filled from newId() and nowMillis() when not
 * supplied.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/**
 * A saved blend or top-up recipe. Only the inputs are stored.
 */
@Serializable
data class BlendRecipeRecord(
    var id: String = newId(),
    var createdAt: Long = nowMillis(),
    var kind: Kind,
    @Serializable(with = GasSerializer::class) var start: Gas, var startPressure: Double,
    @Serializable(with = GasSerializer::class) var target: Gas, var targetPressure: Double,
    @Serializable(with = GasSerializer::class) var topGas: Gas,
    var model: GasModel,
    var temperatureC: Double,
    var heliumFirst: Boolean = true,
    var starred: Boolean = false,
    var sources: List<GasSource> = GasSource.defaults,
    var allowBleed: Boolean = true,
    var cylinderLiters: Double = 12.0,
) {
    /**
     * The constants are serialized by name as blend and topUp, so renaming one stops saved records
     * from decoding.
     */
    @Serializable
    enum class Kind { blend, topUp }
}
