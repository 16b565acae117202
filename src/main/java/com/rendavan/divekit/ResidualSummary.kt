package com.rendavan.divekit

/** Summary of the residual load after a surface interval. */
data class ResidualSummary(
    val intervalHours: Double,
    /** Index of the leading tissue compartment. */
    val leadingCompartment: Int,
    val loadPercent: Double,
    val surfaceGF: Double,
    val cns: Double,
    val otuToday: Double
)
