/*
 * Encodes a Gas as a flat object holding its o2 and he values through a private surrogate, and
 * decoding rebuilds it with the Gas constructor.
 */
package com.rendavan.divekit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object GasSerializer : KSerializer<Gas> {
    /**
     * Because he defaults to 0.0, input with only o2 decodes as a helium-free mix.
     */
    @Serializable
    private class Surrogate(val o2: Double, val he: Double = 0.0)

    override val descriptor: SerialDescriptor = Surrogate.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Gas) {
        encoder.encodeSerializableValue(Surrogate.serializer(), Surrogate(value.o2, value.he))
    }

    override fun deserialize(decoder: Decoder): Gas {
        val s = decoder.decodeSerializableValue(Surrogate.serializer())
        return Gas(s.o2, s.he)
    }
}
