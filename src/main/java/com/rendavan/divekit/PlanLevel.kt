package com.rendavan.divekit

import kotlinx.serialization.Serializable

/**
 * Serializable level of a multi-level plan: depth and minutes, with a generated id.
 */
@Serializable
data class PlanLevel(var id: String = newId(), var depth: Double, var minutes: Double)
