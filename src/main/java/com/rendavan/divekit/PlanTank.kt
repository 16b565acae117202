/*
 * Pairs a tank with its starting pressure, which defaults to the tank's working pressure, and
 * derives usable gas from them.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/** A tank plus the gas remaining in it at the start of the plan. */
@Serializable
data class PlanTank(
    var id: String = newId(),
    var tank: Tank,
    var startPressure: Double = tank.workingPressure,
) {
    /**
     * Recomputed on every read, so it follows later changes to tank or startPressure.
     */
    val available: Double get() = tank.gasVolume(startPressure)
    /** The tank's gas as a deco gas limited to the given maximum ppO2. */
    fun decoGas(maxPPO2: Double): DecoGas = DecoGas(tank.gas, maxPPO2)
}
