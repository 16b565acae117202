/*
 * Describes one fallback for a blend that can't be reached as asked: the kind of change, the
 * changed problem, and the plan it produced, if any. Feasibility follows from whether that plan
 * exists, and id gives each option a fixed text key built from the kind and its value.
 */
package com.rendavan.divekit

/**
 * Something else to try if the blend can't reach the plan as asked.
 */
public data class BlendAlternative(
    var kind: Kind,
    /** The blend problem for this alternative. */
    var problem: BlendProblem,
    /** The new plan, when there is one. */
    var plan: BlendPlan?,
    /** Whether this alternative is the recommended one. */
    var recommended: Boolean = false,
) {
    public sealed class Kind {
        public data class Reorder(val gases: List<Gas>): Kind()
        public data class Pressure(val bar: Double): Kind()
        /** Allow draining the cylinder to `bar`. */
        public data class AllowDrain(val bar: Double): Kind()
        public data object Booster: Kind()
        /** Use the closest reachable gas instead. */
        public data class ClosestGas(val gas: Gas): Kind()
    }

    /**
     * A null plan means this change still gives no workable blend.
     */
    public val feasible: Boolean get() = plan != null

    /** Stable, unlocalised ID for this option. */
    public val id: String get() = when (val k = kind) {
        is Kind.Reorder    -> "reorder(${k.gases.joinToString { "${it.o2},${it.he}" }})"
        is Kind.Pressure   -> "pressure(${k.bar})"
        is Kind.AllowDrain -> "allowDrain(${k.bar})"
        Kind.Booster       -> "booster"
        is Kind.ClosestGas -> "closestGas(${k.gas.o2},${k.gas.he})"
    }
}
