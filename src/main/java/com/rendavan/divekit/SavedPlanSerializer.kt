/*
 * Decodes a SavedPlan from JSON with the generated serializer, then back-fills keys that were
 * absent or null from the plan's own values. Encoding, and decoding from non-JSON formats, go
 * straight to the generated serializer, so these defaults apply only when reading JSON.
 */
package com.rendavan.divekit

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/// Decodes saved plans missing some fields, deriving values for them from the plan's machines.
object SavedPlanSerializer : KSerializer<SavedPlan> {
    @OptIn(ExperimentalSerializationApi::class)
    private val generated: KSerializer<SavedPlan> get() = SavedPlan.generatedSerializer()

    override val descriptor: SerialDescriptor get() = generated.descriptor

    override fun serialize(encoder: Encoder, value: SavedPlan) =
        encoder.encodeSerializableValue(generated, value)

    override fun deserialize(decoder: Decoder): SavedPlan {
        // Only a JSON decoder exposes the raw object, so non-JSON input skips the key checks.
        val jd = decoder as? JsonDecoder ?: return decoder.decodeSerializableValue(generated)
        // The input must be a JSON object, or this cast throws.
        val obj = jd.decodeJsonElement() as JsonObject
        val plan = jd.json.decodeFromJsonElement(generated, obj)

        // A key counts as present only if it exists and is not JSON null, so an explicit null is
        // filled like a missing key.
        fun has(key: String): Boolean = obj[key] != null && obj[key] !is JsonNull

        if (!has("modifiedAt")) plan.modifiedAt = plan.createdAt
        if (!has("oxygen")) {
            plan.oxygen = if (plan.machine?.kind == ProfileKind.cc && plan.machine?.oxygen != null)
                PlanTank(tank = plan.machine!!.oxygen!!) else null
        }
        // Uses 1.3 when there is no bailout machine or it has no high setpoint.
        if (!has("bailoutSetpoint")) plan.bailoutSetpoint = plan.bailoutMachine?.highSetpoint ?: 1.3
        if (!has("bailoutDiluent")) {
            plan.bailoutDiluent = plan.bailoutMachine?.loopTank?.let { PlanTank(tank = it) }
        }
        if (!has("bailoutOxygen")) {
            plan.bailoutOxygen = plan.bailoutMachine?.let { m ->
                m.oxygen?.let { PlanTank(tank = it) }
            }
        }
        return plan
    }
}
