/*
 * Converts BlendProblem to and from a flat surrogate so that older stored data still loads.
 * Writing always emits the chosen strategy and leaves the legacy fields null. Reading derives a
 * strategy from those legacy fields when none was stored, and passes the outlet temperature
 * through BlendSupply.migratedOutlet. Both directions go through the surrogate's generated
 * serializer, so its descriptor is the one exposed.
 */
package com.rendavan.divekit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/// Stored form of a BlendProblem; also reads the legacy `autoOrder` and
/// `goal` fields and an absent booster outlet temperature.
@Serializable
private data class BlendProblemSurrogate(
    var cylinderVolume: Double, var startGas: Gas, var startPressure: Double,
    var targetGas: Gas, var targetPressure: Double, var supplies: List<BlendSupply>,
    var booster: Boolean, var boosterMaxOutput: Double,
    var boosterMinSuction: Double, var boosterOutletC: Double? = null, var allowDrain: Boolean,
    var strategy: BlendStrategy? = null, var autoOrder: Boolean? = null, var goal: String? = null
)

object BlendProblemSerializer : KSerializer<BlendProblem> {
    /**
     * Must stay the surrogate's descriptor, because that is the shape serialize and deserialize
     * actually encode.
     */
    override val descriptor: SerialDescriptor = BlendProblemSurrogate.serializer().descriptor

    override fun serialize(encoder: Encoder, value: BlendProblem) {
        // Stores `strategy` as chosen, not effectiveStrategy, so a least-helium choice survives
        // even when neither gas holds helium; autoOrder and goal are never set.
        encoder.encodeSerializableValue(
            BlendProblemSurrogate.serializer(),
            BlendProblemSurrogate(
                cylinderVolume = value.cylinderVolume, startGas = value.startGas,
                startPressure = value.startPressure, targetGas = value.targetGas,
                targetPressure = value.targetPressure, supplies = value.supplies,
                booster = value.booster, boosterMaxOutput = value.boosterMaxOutput,
                boosterMinSuction = value.boosterMinSuction, boosterOutletC = value.boosterOutletC,
                allowDrain = value.allowDrain, strategy = value.strategy
            )
        )
    }

    override fun deserialize(decoder: Decoder): BlendProblem {
        val surrogate = decoder.decodeSerializableValue(BlendProblemSurrogate.serializer())
        // autoOrder is checked before goal. Stored autoOrder false with goal "fewestSteps" gives
        // custom. autoOrder true or absent with "fewestSteps" gives simplest. Any other goal, or
        // none, gives leastHelium.
        val strategy = surrogate.strategy
            ?: // `autoOrder == false` marks a hand-built blend-steps order.
            (if (surrogate.autoOrder == false) BlendStrategy.custom
             else if (surrogate.goal == "fewestSteps") BlendStrategy.simplest
             else BlendStrategy.leastHelium)
        // The nullable stored outlet temperature is replaced by the non-null Double from
        // migratedOutlet.
        return BlendProblem(
            cylinderVolume = surrogate.cylinderVolume, startGas = surrogate.startGas,
            startPressure = surrogate.startPressure, targetGas = surrogate.targetGas,
            targetPressure = surrogate.targetPressure, supplies = surrogate.supplies,
            booster = surrogate.booster, boosterMaxOutput = surrogate.boosterMaxOutput,
            boosterMinSuction = surrogate.boosterMinSuction,
            boosterOutletC = BlendSupply.migratedOutlet(surrogate.boosterOutletC),
            allowDrain = surrogate.allowDrain, strategy = strategy
        )
    }
}
