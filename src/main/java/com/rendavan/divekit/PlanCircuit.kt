/*
 * Breathing mode of a plan, serialized by constant name.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
enum class PlanCircuit { openCircuit, rebreather }
