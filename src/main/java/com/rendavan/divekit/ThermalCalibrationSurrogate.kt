package com.rendavan.divekit

import kotlinx.serialization.Serializable

// Surrogate with all-optional fields so absent fields decode as null
@Serializable
internal class ThermalCalibrationSurrogate(
    val heat: List<Double>? = null,
    val cool: List<Double>? = null,
    val offsets: List<Double>? = null,
    val outlet: List<Double>? = null,
    val coolBase: Int? = null,
)
