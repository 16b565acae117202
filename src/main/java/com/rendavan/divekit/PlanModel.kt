/*
 * Decides whether a plan warning concerns the breathing gas.
 */
package com.rendavan.divekit

fun PlanWarning.isGasWarning(): Boolean = when (this) {
    is PlanWarning.PpO2TooHigh,
    is PlanWarning.Hypoxic,
    is PlanWarning.EndTooDeep,
    is PlanWarning.DensityTooHigh,
    is PlanWarning.NoBreathableGas,
    is PlanWarning.NoBreathableBailout,
    is PlanWarning.DiluentAboveSetpoint -> true
    is PlanWarning.Loop -> inner.isGasWarning()
    else -> false
}
