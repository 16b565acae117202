/*
 * Models the diver's breathing regime as a serializable sealed hierarchy, with each subclass
 * carrying only its own parameters and tagged by its serial name. inspired() turns a supplied gas
 * into the gas actually breathed at a depth: open circuit passes it through, and each loop mode
 * hands its parameters to LoopModel. ppO2() then multiplies that gas's oxygen fraction by the
 * ambient pressure.
 */
package com.rendavan.divekit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The breathing regime a simulated diver is on. Open circuit needs no loop model at all;
 * every rebreather routes through [LoopModel].
 */
@Serializable
sealed class BreathingMode {

    /** False only for [OpenCircuit]. */
    val isLoop: Boolean get() = this !is OpenCircuit

    /** The setpoint this regime holds, or `null` for the three non-closed-circuit modes. */
    val setpoint: Double? get() = (this as? ClosedCircuit)?.sp

    /** Open circuit: a plain tank-to-lungs pass-through. */
    @Serializable
    @SerialName("openCircuit")
    data object OpenCircuit : BreathingMode()

    /** Closed circuit holding the constant setpoint [sp]. */
    @Serializable
    @SerialName("closedCircuit")
    data class ClosedCircuit(val sp: Double) : BreathingMode()

    /** Active semi-closed circuit with a fixed fresh-gas [flow] and oxygen consumption [vo2]. */
    @Serializable
    @SerialName("scrActive")
    data class ScrActive(val flow: Double, val vo2: Double) : BreathingMode()

    /** Passive semi-closed circuit with fresh gas supplied at a fixed [ratio]. */
    @Serializable
    @SerialName("scrPassive")
    data class ScrPassive(val ratio: Double, val vo2: Double, val rmv: Double) : BreathingMode()

    /** The gas this regime actually supplies at [atDepth] for a diluent of [gas]. */
    fun inspired(gas: Gas, atDepth: Double, env: DiveEnvironment): Gas {
        /**
         * Ambient pressure is computed once here, but only the closed-circuit and passive
         * semi-closed branches use it. ppO2 asks env for the same pressure again.
         */
        val p = env.pressure(atDepth)
        /**
         * The when is exhaustive over the sealed subclasses, so adding a mode fails to compile
         * until it gets a branch here.
         */
        return when (this) {
            is OpenCircuit -> gas
            is ClosedCircuit -> LoopModel.ccLoopGas(gas, sp, p)
            is ScrActive -> LoopModel.scaled(gas, LoopModel.scrActiveFO2(gas, flow, vo2))
            is ScrPassive -> LoopModel.scaled(gas, LoopModel.scrPassiveFO2(gas, ratio, vo2, rmv, p))
        }
    }

    /** Inspired pO₂ of [gas] at [atDepth] under this regime. */
    fun ppO2(gas: Gas, atDepth: Double, env: DiveEnvironment): Double =
        inspired(gas, atDepth, env).o2 * env.pressure(atDepth)
}
