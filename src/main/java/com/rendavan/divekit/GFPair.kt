/*
 * Stores a low/high pair, and label scales each by 100, applies rounded() and toInt(), and joins
 * them with a slash.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
data class GFPair(var low: Double, var high: Double) {
    val label: String
        get() {
            val l = (low * 100).rounded().toInt()
            val h = (high * 100).rounded().toInt()
            return "${l}/${h}"
        }
}
