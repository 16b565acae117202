/*
 * Holds a gas with its max ppO2 and picks a bailout gas from a list. Each entry becomes a
 * GasCandidate for GasSelector in the ascent phase; if no gas is valid, the choice is retried with
 * the upper limits set to infinity, and the chosen mix is mapped back to its entry.
 */
package com.rendavan.divekit

import com.rendavan.gasselection.DivePhase
import com.rendavan.gasselection.GasCandidate
import com.rendavan.gasselection.GasChoice
import com.rendavan.gasselection.GasConstraints
import com.rendavan.gasselection.GasSelector
import kotlinx.serialization.Serializable

@Serializable
data class DecoGas(
    @Serializable(with = GasSerializer::class)
    var gas: Gas,
    var maxPPO2: Double,
) {
    companion object {
        /**
         * The bailout gas to use at [atDepth], chosen by [GasSelector] for the ascent phase
         * with [minPPO2] as the lower limit; the limits are relaxed when no gas is valid.
         *
         * Returns `null` only when [gases] is empty; the boolean is false when no gas met the
         * limits and the returned gas is a best effort.
         */
        fun bailoutChoice(
            gases: List<DecoGas>,
            atDepth: Double,
            env: DiveEnvironment,
            minPPO2: Double,
            constraints: PlannerSettings? = null,
        ): Pair<DecoGas, Boolean>? {
            if (gases.isEmpty()) return null
            val base = constraints?.gasConstraints ?: GasConstraints()
            // Only minPPO2 is overridden; every other limit comes from the planner settings, or
            // from the GasConstraints defaults when no settings are given.
            val constraints = base.copy(minPPO2 = minPPO2)
            val candidates = gases.map { GasCandidate(mix = it.gas.mix, maxPPO2 = it.maxPPO2) }
            var choice = GasSelector.best(
                at = atDepth, phase = DivePhase.ascent, current = null,
                candidates = candidates,
                constraints = constraints, ambient = env.ambient,
            )
            // The relaxed retry keeps minPPO2, so a hypoxic gas can still leave the reason as
            // noValidGas.
            if (choice.reason == GasChoice.Reason.noValidGas) {
                // Retry with the upper limits lifted.
                val relaxed = constraints.copy(
                    decoMaxPPO2 = Double.POSITIVE_INFINITY,
                    maxEND = Double.POSITIVE_INFINITY,
                    maxDensity = Double.POSITIVE_INFINITY,
                )
                choice = GasSelector.best(
                    at = atDepth, phase = DivePhase.ascent, current = null,
                    candidates = candidates,
                    constraints = relaxed, ambient = env.ambient,
                )
            }
            // When no entry's mix matches the choice, the entry with the lowest O2 is used; the
            // list is non-empty here, so the fallback always yields a value.
            val chosen = gases.firstOrNull { gas -> gas.gas.mix.isSame(choice.mix) }
                ?: gases.minWithOrNull { a, b -> a.gas.o2.compareTo(b.gas.o2) }!!
            // Judged on the last selection made, which is the relaxed one when a retry ran.
            val safe = choice.reason != GasChoice.Reason.noValidGas
            return chosen to safe
        }
    }
}
