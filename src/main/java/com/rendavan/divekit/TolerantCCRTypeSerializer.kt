/*
 * Maps CCRType to and from its enum name in JSON, and yields null for any value it cannot match
 * rather than failing the whole decode.
 */
package com.rendavan.divekit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Tolerant [CCRType] serializer: an unknown name or a non-string value falls back
 * to `null` rather than throwing.
 */
object TolerantCCRTypeSerializer : KSerializer<CCRType?> {
    /**
     * The string descriptor matches the name-based encoding in serialize.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("CCRType?", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: CCRType?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value.name)
    }
    override fun deserialize(decoder: Decoder): CCRType? {
        // Reading a raw JsonElement first consumes the value whatever its shape; this requires a
        // JSON decoder.
        val el = decoder.decodeSerializableValue(JsonElement.serializer())
        // Only a JSON string is considered; numbers, booleans, objects and null return null.
        val s = (el as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        // Exact, case-sensitive name lookup; no match gives null.
        return CCRType.entries.firstOrNull { it.name == s }
    }
}
