package com.rendavan.divekit

import kotlinx.serialization.Serializable

/** A gas and the volume drawn of it, in liters. */
@Serializable
data class GasUsage(@Serializable(with = GasSerializer::class) val gas: Gas, var liters: Double)
