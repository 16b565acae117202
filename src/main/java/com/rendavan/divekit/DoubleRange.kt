/*
 * Pairs a lower and an upper Double bound as one immutable value.
 */
package com.rendavan.divekit

data class DoubleRange(
    val lowerBound: Double,
    val upperBound: Double,
)
