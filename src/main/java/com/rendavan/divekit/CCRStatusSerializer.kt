/*
 * Converts CCRStatus to and from its bare enum name as a plain string. When decoding, a name that
 * matches no entry maps to CCRStatus.unknown instead of failing.
 */
package com.rendavan.divekit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object CCRStatusSerializer : KSerializer<CCRStatus> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("CCRStatus", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: CCRStatus) {
        encoder.encodeString(value.name)
    }

    override fun deserialize(decoder: Decoder): CCRStatus {
        val name = decoder.decodeString()
        // Matching is exact and case-sensitive, so an unmatched or differently cased name falls
        // back rather than throwing.
        return CCRStatus.entries.find { it.name == name } ?: CCRStatus.unknown
    }
}
