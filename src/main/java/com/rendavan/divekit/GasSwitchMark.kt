/*
 * Records one gas or setpoint switch in a dive plan: its depth, runtime, the gas and ppO2 after
 * it, and the row it comes before. The kind separates a plain gas change from a setpoint change or
 * a bailout, and it drives both the fixed-deco test and the label.
 */
package com.rendavan.divekit

data class GasSwitchMark(
    val kind: Kind,
    val depth: Double,             // depth at which the switch happens (m)
    val runtime: Double,           // runtime at which the switch happens (min)
    val gas: Gas,                  // gas switched to
    val ppO2: Double,
    val beforeRow: Int,            // index of the row this switch precedes
    val previousSetpoint: Double? = null,
    /** 从切换点起算的持续分钟数。 */
    val minutes: Double = 0.0,
) {
    /**
     * Adds the switch's duration to its runtime, so with the default of 0 minutes it equals
     * runtime; for example, 30 + 2 gives 32.
     */
    val endRuntime: Double get() = runtime + minutes

    sealed class Kind {
        data object GasChange : Kind()
        data class Setpoint(val sp: Double) : Kind()
        data object Bailout : Kind()
    }

    /** 固定减压气换气：设定点切换、bailout，或换到 EAN50 / 纯氧 */
    fun isFixedDecoSwitch(): Boolean = when (kind) {
        is Kind.Setpoint -> true
        Kind.Bailout -> true
        // Helium must be under 0.001 and O2 within 0.001 of 0.5 or above 0.999, so 0.5/0 and 1.0/0
        // count, while 0.49 O2 or any helium does not.
        Kind.GasChange -> gas.he < 0.001 && (kotlin.math.abs(gas.o2 - 0.5) < 0.001 || gas.o2 > 0.999)
    }

    val setpointLabel: String?
        get() {
            val s = (kind as? Kind.Setpoint)?.sp ?: return null
            // Non-setpoint kinds return null; with a previous setpoint of 0.7 and sp 1.3 the label
            // reads 0.70→1.30, otherwise SP 1.30.
            return previousSetpoint?.let { format("%.2f→%.2f", it, s) } ?: format("SP %.2f", s)
        }
}
