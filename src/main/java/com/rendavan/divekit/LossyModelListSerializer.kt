/*
 * Encodes model lists through the stock list serializer but decodes them one element at a time, so
 * one entry that fails to decode does not discard the rest.
 */
package com.rendavan.divekit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * A `List<CCRModel>` codec that **drops elements that fail to decode** instead
 * of failing the whole list. A value that is not a JSON array decodes as an
 * empty list.
 */
object LossyModelListSerializer : KSerializer<List<CCRModel>> {
    private val inner = ListSerializer(CCRModel.serializer())
    override val descriptor: SerialDescriptor = inner.descriptor

    override fun serialize(encoder: Encoder, value: List<CCRModel>) {
        encoder.encodeSerializableValue(inner, value)
    }

    override fun deserialize(decoder: Decoder): List<CCRModel> {
        // Decoding to JsonElement first needs a JSON decoder. The safe cast then yields null for
        // objects, primitives and JsonNull, which all become an empty list.
        val array = decoder.decodeSerializableValue(JsonElement.serializer()) as? JsonArray
            ?: return emptyList()
        return array.mapNotNull {
            // Each element is decoded with diveJson rather than with the outer decoder's
            // configuration.
            runCatching { diveJson.decodeFromJsonElement(CCRModel.serializer(), it) }.getOrNull()
        }
    }
}
