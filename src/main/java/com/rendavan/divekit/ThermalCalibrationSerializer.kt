/*
 * Serializes ThermalCalibration through a surrogate with nullable fields, so stored data lacking
 * some fields still loads.
 */
package com.rendavan.divekit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Maps [ThermalCalibration] to and from [ThermalCalibrationSurrogate]. */
internal object ThermalCalibrationSerializer : KSerializer<ThermalCalibration> {
    /**
     * Reusing the surrogate's descriptor makes the encoded form exactly the surrogate's fields.
     */
    override val descriptor: SerialDescriptor = ThermalCalibrationSurrogate.serializer().descriptor

    override fun serialize(encoder: Encoder, value: ThermalCalibration) =
        encoder.encodeSerializableValue(
            ThermalCalibrationSurrogate.serializer(),
            ThermalCalibrationSurrogate(value.heat, value.cool, value.offsets, value.outlet, value.coolBase),
        )

    override fun deserialize(decoder: Decoder): ThermalCalibration {
        val s = decoder.decodeSerializableValue(ThermalCalibrationSurrogate.serializer())
        // Absent lists become empty, and an absent coolBase becomes 1 rather than the
        // constructor's default 2, so data saved without it counts as legacy and rebase will
        // convert its cool samples.
        return ThermalCalibration(
            heat = s.heat.orEmpty(),
            cool = s.cool.orEmpty(),
            offsets = s.offsets.orEmpty(),
            outlet = s.outlet.orEmpty(),
            coolBase = s.coolBase ?: 1,
        )
    }
}
