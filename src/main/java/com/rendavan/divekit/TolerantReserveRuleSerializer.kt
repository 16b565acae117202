/*
 * Writes GasReserveRule through GasReserveRuleSerializer and reads it back leniently, producing
 * null for JSON null or for any element that serializer rejects.
 */
package com.rendavan.divekit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Fault-tolerant [GasReserveRule] serializer.
 *
 * Decode reads the serialized form into a `JsonElement` first, then decodes it with the
 * strict serializer under `runCatching`, so a rule this build doesn't recognise degrades
 * to `null` instead of throwing. Non-null values are encoded with the same strict serializer.
 */
object TolerantReserveRuleSerializer : KSerializer<GasReserveRule?> {
    /**
     * The descriptor is the nullable JsonElement one, because the shape is whatever
     * GasReserveRuleSerializer produces.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().nullable.descriptor
    override fun serialize(encoder: Encoder, value: GasReserveRule?) {
        // Null is written as an explicit JSON null, which deserialize checks for first.
        if (value == null) encoder.encodeSerializableValue(JsonNull.serializer(), JsonNull)
        else encoder.encodeSerializableValue(GasReserveRuleSerializer, value)
    }
    override fun deserialize(decoder: Decoder): GasReserveRule? {
        val el = decoder.decodeSerializableValue(JsonElement.serializer())
        if (el is JsonNull) return null
        // Decodes with diveJson's configuration, not the caller's; any exception from the inner
        // decode becomes null.
        return runCatching { diveJson.decodeFromJsonElement(GasReserveRuleSerializer, el) }.getOrNull()
    }
}
