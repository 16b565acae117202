/*
 * Describes one gas a blend lacks, in both bar and liters.
 */
package com.rendavan.divekit

data class BlendShortage(
    var gas: Gas,
    var bar: Double,
    var liters: Double,
    var missing: Boolean,
    var unusable: List<String> = emptyList(),
    var suction: Double = 0.0
)
