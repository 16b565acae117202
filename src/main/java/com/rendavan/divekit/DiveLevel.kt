package com.rendavan.divekit

import kotlinx.serialization.Serializable

/**
 * Used to represent a level in the dive.  It has a depth, time and gas to be maintained
 * for the given time.
 */
@Serializable
public data class DiveLevel (
    public var depth: Double,
    public var minutes: Double,
    @Serializable(with = GasSerializer::class)
    public var gas: Gas
)
