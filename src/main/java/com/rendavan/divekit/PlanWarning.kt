/*
 * Represents the warnings a dive plan can raise as a closed set of value types, each carrying the
 * gas, depth or figure that triggered it. Loop wraps another warning with its diluent, and base
 * unwraps any wrappers. The companion holds shared limits.
 */
package com.rendavan.divekit

sealed class PlanWarning {
    data class PpO2TooHigh(val gas: Gas, val depth: Double, val ppO2: Double) : PlanWarning()
    data class Hypoxic(val gas: Gas, val depth: Double, val ppO2: Double) : PlanWarning()
    data class PpO2BeyondCNSTable(val value: Double) : PlanWarning()
    data class CnsHigh(val value: Double) : PlanWarning()
    data class OtuHigh(val value: Double) : PlanWarning()
    data class OtuDayHigh(val value: Double) : PlanWarning()
    data class InvalidGas(val gas: Gas) : PlanWarning()
    data class DensityTooHigh(val gas: Gas, val depth: Double, val density: Double) : PlanWarning()
    data class EndTooDeep(val gas: Gas, val depth: Double, val end: Double) : PlanWarning()
    data class NoBreathableGas(val depth: Double) : PlanWarning()
    data class InsufficientGas(
        val name: String, val needed: Double, val available: Double,
        val buddy: Double = 0.0, val gas: Gas? = null, val cylinderVolumes: List<Double> = emptyList()
    ) : PlanWarning()
    data class AllGasUsed(val runtime: Double) : PlanWarning()
    data class NoBreathableBailout(val depth: Double) : PlanWarning()
    data class DiluentAboveSetpoint(val gas: Gas, val depth: Double, val ppO2: Double, val setpoint: Double) : PlanWarning()

    data class Loop(val diluent: Gas, val inner: PlanWarning) : PlanWarning()

    /**
     * Recurses through nested wrappers, so Loop(d1, Loop(d2, CnsHigh(x))) yields CnsHigh(x). Any
     * other warning returns itself.
     */
    val base: PlanWarning get() = if (this is Loop) inner.base else this

    companion object {
        const val otuDayLimit: Double = 850.0
        /// How far a ppO₂ may fall below the minimum before it counts as hypoxic.
        const val hypoxicTolerance: Double = 0.005

        /**
         * The comparison is strict and applied after subtracting the tolerance. With min 0.16,
         * 0.156 is not hypoxic but 0.154 is.
         */
        fun isHypoxic(ppO2: Double, min: Double): Boolean = ppO2 < min - hypoxicTolerance
    }
}
