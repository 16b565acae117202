/*
 * Models gas-check outcomes as a closed set of cases, each holding the measured value and its
 * threshold; only Icd, which holds an N2 rise and He drop, is soft.
 */
package com.rendavan.gasselection

/** A problem found with a gas. */
sealed class GasViolation {
    data class Hypoxic(val ppO2: Double, val min: Double) : GasViolation()
    data class PpO2High(val ppO2: Double, val limit: Double) : GasViolation()
    data class EndTooDeep(val end: Double, val limit: Double) : GasViolation()
    data class DensityTooHigh(val density: Double, val limit: Double) : GasViolation()
    data class Icd(val n2Rise: Double, val heDrop: Double) : GasViolation()

    /** Every violation except [Icd] is hard. */
    val isHard: Boolean get() = this !is Icd
}
