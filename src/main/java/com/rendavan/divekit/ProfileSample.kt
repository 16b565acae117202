package com.rendavan.divekit

/** One profile sample: time, depth, ceiling, ppO₂, END and gas density. */
data class ProfileSample(
    val time: Double,
    val depth: Double,
    val ceiling: Double,
    val ppO2: Double,
    val end: Double,
    val density: Double
)
