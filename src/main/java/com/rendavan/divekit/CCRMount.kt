/*
 * Serializable choice of where a CCR model is mounted.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
enum class CCRMount {
    back, side, chest
}
