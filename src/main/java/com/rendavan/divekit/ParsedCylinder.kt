package com.rendavan.divekit

// A cylinder description resolved to volume and working pressure.
data class ParsedCylinder(
    val name: String,
    val waterVolume: Double,
    val workingPressure: Double,
    val isApproximate: Boolean,
    val doubles: Boolean,
)
