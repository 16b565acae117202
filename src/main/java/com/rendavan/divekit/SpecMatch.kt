package com.rendavan.divekit

/// A resolved cylinder spec match.
data class SpecMatch(
    val spec: CylinderSpec,
    val doubles: Boolean,
    val isApproximate: Boolean,
    val isCatalog: Boolean,
)
