/*
 * Converts BlendSupply to and from serialized form through BlendSupplySurrogate, whose fields are
 * all optional. Writing copies each field and stores kind by its enum name. Reading decodes the
 * surrogate, fills missing fields with defaults and normalizes kind.
 */
package com.rendavan.divekit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object BlendSupplySerializer : KSerializer<BlendSupply> {
    override val descriptor: SerialDescriptor = BlendSupplySurrogate.serializer().descriptor

    override fun serialize(encoder: Encoder, value: BlendSupply) {
        encoder.encodeSerializableValue(
            BlendSupplySurrogate.serializer(),
            BlendSupplySurrogate(
                value.id, value.o2, value.he, value.kind.name,
                value.pressure, value.volume, value.enabled, value.tankID, value.outletC
            )
        )
    }

    override fun deserialize(decoder: Decoder): BlendSupply {
        val w = decoder.decodeSerializableValue(BlendSupplySurrogate.serializer())
        // A missing or unrecognized kind name falls back to bottle, so decoding never fails on it.
        val decodedKind = BlendSupply.Kind.entries.firstOrNull { it.name == w.kind } ?: BlendSupply.Kind.bottle
        // A cylinder without a linked tank is read back as a bottle.
        val kind = if (decodedKind == BlendSupply.Kind.cylinder && w.tankID == null) BlendSupply.Kind.bottle else decodedKind
        // Absent fields get defaults: a new id, o2 21, he 0, pressure 0, volume 50 and enabled
        // true; outletC goes through migratedOutlet.
        return BlendSupply(
            w.id ?: newId(),
            w.o2 ?: 21.0, w.he ?: 0.0, kind,
            w.pressure ?: 0.0, w.volume ?: 50.0, w.enabled ?: true, w.tankID,
            outletC = BlendSupply.migratedOutlet(w.outletC)
        )
    }
}
