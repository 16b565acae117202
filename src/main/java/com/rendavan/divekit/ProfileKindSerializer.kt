/*
 * Encodes ProfileKind as its plain enum name and decodes it back, throwing a
 * SerializationException that names any unknown value.
 */
package com.rendavan.divekit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ProfileKindSerializer : KSerializer<ProfileKind> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ProfileKind", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: ProfileKind) = encoder.encodeString(value.name)
    /**
     * Matching is exact and case-sensitive, so a title such as "OC" is rejected; only the
     * lowercase names and the alias decode.
     */
    override fun deserialize(decoder: Decoder): ProfileKind = when (val name = decoder.decodeString()) {
        // "scr" is accepted as an alias for semi-closed
        "scr" -> ProfileKind.sc
        else -> ProfileKind.entries.firstOrNull { it.name == name } ?: throw SerializationException("kind $name")
    }
}
