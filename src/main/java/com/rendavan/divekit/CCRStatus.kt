/*
 * Lifecycle status for a CCR model, serialized through CCRStatusSerializer.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable(with = CCRStatusSerializer::class)
enum class CCRStatus {
    current, discontinued, upcoming, unknown;
}
