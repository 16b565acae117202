/*
 * Reads and writes CCRMount values as their exact enum name, and turns anything unreadable into
 * null instead of an error.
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
 * Tolerant [CCRMount] serializer: falls back to `null` on an unknown name or a
 * non-string value instead of throwing.
 */
object TolerantCCRMountSerializer : KSerializer<CCRMount?> {
    /**
     * Declared as a string primitive because non-null values are written by name.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("CCRMount?", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: CCRMount?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value.name)
    }
    override fun deserialize(decoder: Decoder): CCRMount? {
        // Going through JsonElement means decoding works only with a JSON decoder.
        val el = decoder.decodeSerializableValue(JsonElement.serializer())
        // Objects, arrays, numbers and JSON null all fail this check and return null.
        val s = (el as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        // Case-sensitive match, so a renamed or removed constant yields null.
        return CCRMount.entries.firstOrNull { it.name == s }
    }
}
