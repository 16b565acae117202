/*
 * Converts reserve rules to and from a JSON object with one key. The key names the rule, and its
 * value holds the rule's parameters, as in {"thirds":{}} or {"custom":{"percent":25.0}}. Both
 * directions go through JsonElement, so only JSON encoders and decoders can use it.
 */
package com.rendavan.divekit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object GasReserveRuleSerializer : KSerializer<GasReserveRule> {
    /**
     * The descriptor is JsonElement's, matching the element that is actually written and read.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: GasReserveRule) {
        val (discriminator, payload) = when (value) {
            GasReserveRule.None -> "none" to emptyMap<String, JsonElement>()
            GasReserveRule.Thirds -> "thirds" to emptyMap<String, JsonElement>()
            GasReserveRule.Half -> "half" to emptyMap<String, JsonElement>()
            is GasReserveRule.Custom -> "custom" to mapOf("percent" to JsonPrimitive(value.percent))
        }
        // Rules without parameters still get an empty object as their value, so every rule has the
        // same nesting.
        val element = JsonObject(mapOf(discriminator to JsonObject(payload)))
        encoder.encodeSerializableValue(JsonElement.serializer(), element)
    }

    override fun deserialize(decoder: Decoder): GasReserveRule {
        // Anything but an object is rejected, such as a bare string "thirds".
        val el = decoder.decodeSerializableValue(JsonElement.serializer()) as? JsonObject
            ?: throw SerializationException("reserve rule")
        // Exactly one key is required. An empty object, or one with two rule keys, fails instead
        // of picking one.
        val entry = el.entries.singleOrNull() ?: throw SerializationException("reserve rule")
        return when (entry.key) {
            "none" -> GasReserveRule.None
            "thirds" -> GasReserveRule.Thirds
            "half" -> GasReserveRule.Half
            "custom" -> {
                val inner = entry.value as? JsonObject
                // The percent is read from the primitive's text, so both 25 and "25" parse. A
                // missing, null, nested or non-numeric value throws.
                val percent = (inner?.get("percent") as? JsonPrimitive)?.content?.toDoubleOrNull()
                    ?: throw SerializationException("reserve percent")
                // Out-of-range percents are kept here and are limited only when fraction is read.
                GasReserveRule.Custom(percent)
            }
            else -> throw SerializationException("reserve rule ${entry.key}")
        }
    }
}
