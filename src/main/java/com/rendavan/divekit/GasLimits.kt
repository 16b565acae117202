/*
 * Serializable, mutable limit settings; ppO2 and density must be supplied, and end defaults to
 * 40.0.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
data class GasLimits(
    var show: Boolean = true,
    var ppO2: Double,
    var end: Double = 40.0,
    var o2Narcotic: Boolean = true,
    var density: Double
)
