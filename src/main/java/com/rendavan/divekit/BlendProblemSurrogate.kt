/*
 * Private serializable record of one gas blending setup: cylinder, start and target gas with
 * pressures, supplies, booster limits and options.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/**
 * Gas and supply values use custom serializers; fields defaulting to null may be omitted when
 * decoding.
 */
@Serializable
private class BlendProblemSurrogate(
  val cylinderVolume: Double,
  @Serializable(with = GasSerializer::class)
  val startGas: Gas,
  val startPressure: Double,
  @Serializable(with = GasSerializer::class)
  val targetGas: Gas,
  val targetPressure: Double,
  val supplies: List<@Serializable(with = BlendSupplySerializer::class) BlendSupply>,
  val booster: Boolean,
  val boosterMaxOutput: Double,
  val boosterMinSuction: Double,
  val boosterOutletC: Double? = null,
  val allowDrain: Boolean,
  val strategy: BlendStrategy? = null,
  val autoOrder: Boolean? = null,
  val goal: String? = null
)
