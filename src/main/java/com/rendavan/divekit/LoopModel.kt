/*
 * Derives loop O₂ fractions for rebreathers. The CC path clamps the setpoint to what the ambient
 * pressure allows and rebuilds a Gas through scaled. Both SCR paths return a bare fraction capped
 * at the supply's own O₂.
 */
package com.rendavan.divekit

object LoopModel {
    /// CC loop gas at depth: diluent compressed toward the setpoint, never below
    /// the diluent's own fraction.
    fun ccLoopGas(diluent: Gas, setpoint: Double, ambient: Double): Gas {
        if (!(ambient > 0)) return diluent
        // Example: diluent O₂ 0.21, setpoint 1.3 and ambient 4.0 give max(1.3, 0.84) = 1.3, then
        // 1.3 / 4.0 = 0.325. At ambient 1.0 the min caps the fraction to 1.0.
        val loopFO2 = minOf(ambient, maxOf(setpoint, diluent.o2 * ambient)) / ambient
        return scaled(diluent, loopFO2)
    }

    /// Active SCR: metabolic consumption subtracted from the injected O₂ flow.
    fun scrActiveFO2(supply: Gas, flow: Double, vo2: Double): Double {
        // A flow not above consumption, or a NaN value, would make the denominator on the next
        // line zero or negative, so 0 is returned instead.
        if (!(flow > vo2)) return 0.0
        return minOf(supply.o2, maxOf(0.0, (supply.o2 * flow - vo2) / (flow - vo2)))
    }

    /// Passive SCR: consumed O₂ replaced from the supply at `1/ratio` of the
    /// RMV-implied flow; a deeper/harder dive draws harder.
    fun scrPassiveFO2(supply: Gas, ratio: Double, vo2: Double, rmv: Double, ambient: Double): Double {
        if (!(ratio > 0 && rmv > 0 && ambient > 0)) return supply.o2
        val supplyFlow = rmv * ambient / ratio
        return minOf(supply.o2, maxOf(0.0, supply.o2 - ((1 - supply.o2) * vo2) / supplyFlow))
    }

    /// An O₂ fraction against a base gas's inert proportions (pure O₂ for
    /// f_O2 ≥ 1, or when the base has no inert gas left).
    fun scaled(base: Gas, fO2: Double): Gas {
        val f = minOf(1.0, maxOf(0.0, fO2))
        val inert = base.he + base.n2
        if (!(inert > 1e-9)) return Gas(1.0)
        return Gas(f, (1 - f) * base.he / inert)
    }
}
