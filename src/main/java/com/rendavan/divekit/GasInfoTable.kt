/*
 * Builds a per-depth table of a gas's figures. `tableDepth` picks how deep the table should go,
 * and `rows` steps from the surface to that depth. Each row is computed by the Gas planning
 * methods with the same environment and narcosis setting.
 */
package com.rendavan.divekit

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** Depth-by-depth figures for a gas: ambient pressure, ppO₂, END, EAD and density. */
object GasInfoTable {

    /** One depth row; [ead] is only present for helium-free gases. */
    data class Row(val depth: Double, val ambient: Double, val ppO2: Double, val end: Double, val ead: Double?, val density: Double)

    /** Table depth: two steps past the gas's MOD, clamped to 30–150 m, rounded up to a whole step. */
    fun tableDepth(gas: Gas, maxPPO2: Double, step: Double, env: DiveEnvironment): Double =
        (ceil(min(150.0, maxOf(30.0, gas.mod(maxPPO2, env)+2*step)) / step) * step)

    fun rows(gas: Gas, step: Double, maxDepth: Double, o2Narcotic: Boolean, env: DiveEnvironment): List<Row> {
        /**
         * A zero, negative or NaN step would never end the loop, so those inputs return an empty
         * table.
         */
        if (!(step > 0.0 && maxDepth >= 0.0)) return emptyList()
        /**
         * Uses the same 0.0005 cut-off as GasClass, so a gas with exactly 0.0005 helium counts as
         * helium-free in both places.
         */
        val heliumFree = gas.he <= 0.0005
        val out = mutableListOf<Row>()
        var i = 0
        /**
         * Depth is i × step rather than a running sum, so errors don't build up. The 1e-9
         * allowance keeps the final row when maxDepth is an exact multiple of step.
         */
        while (i * step <= maxDepth + 1e-9) {
            val d = i * step
            out.add(
                Row(
                    depth = d,
                    ambient = env.pressure(d),
                    ppO2 = gas.ppO2(d, env),
                    end = max(0.0, gas.end(d, o2Narcotic, env)),
                    ead = if (heliumFree) max(0.0, gas.ead(d, env)) else null,
                    density = gas.density(d, env),
                ),
            )
            i++
        }
        return out
    }
}
