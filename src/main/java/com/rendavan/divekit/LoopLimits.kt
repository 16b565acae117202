package com.rendavan.divekit

import kotlinx.serialization.Serializable

/** Loop limit settings; every field has a default, so partial JSON decodes. */
@Serializable
data class LoopLimits(
    var show: Boolean = true,
    var setpoint: Double = 1.3,
    var flushPPO2: Double = 1.1,
    var end: Double = 40.0,
    var o2Narcotic: Boolean = true,
    var density: Double = 5.2
)
