/*
 * Re-plans a partly done fill. resolve rebuilds the problem around the cylinder's present gas and
 * pressure, orders the supplies by the given list and asks BlendSolver for a plan in up to three
 * attempts. supplies carries source pressures forward from completed steps, so later calls see
 * what is left.
 */
package com.rendavan.divekit

/**
 * Replans a blend from the cylinder's current gas and pressure.
 */
public object BlendLive {
    /**
     * Plans the rest of a blend from the cylinder's current gas and pressure. Tries an exact custom fill first, then the
     * problem's own strategy (least helium in place of custom), and falls back to the closest reachable gas. Returns null
     * when the pressure is already at the target.
     */
    public fun resolve(
        p:        BlendProblem,
        gas:      Gas,
        pressure: Double,
        supplies: List<BlendSupply>,
        order:    List<String>,
        model:    GasModel,
        temperatureC: Double,
    ): BlendPlan? {
        // Position of the supply in the requested order; unlisted supplies go last.
        fun rank(ids: List<String>, s: BlendSupply): Int =
            ids.indexOf(s.id).let { if (it < 0) Int.MAX_VALUE else it }

        // Gases of the listed supplies, in list order; IDs with no matching supply are dropped.
        // Only the closest-gas fallback uses this.
        val chain = order.mapNotNull { id -> supplies.firstOrNull { it.id == id }?.gas }
        // Supplies are sorted by rank, then by original index, so unlisted ones keep their input
        // order; for example, order [b] over supplies [a,b,c] gives [b,a,c].
        val problem = p.copy(
            startGas      = gas,
            startPressure = pressure,
        ).also { copy ->
            copy.supplies = supplies.withIndex()
                .sortedWith(compareBy({ rank(order, it.value) }, { it.index }))
                .map { it.value }
        }
        val solver = BlendSolver(model, temperatureC)
        // Already at or above the target pressure: nothing left to blend.
        if (pressure >= p.targetPressure - 0.05) return null
        // An exact custom fill goes first; a plan that asks to drain (drainTo set) is passed over
        // here and on the second try.
        problem.strategy = BlendStrategy.custom
        val plan = solver.plan(problem)
        if (plan != null && plan.drainTo == null) return plan
        problem.strategy = if (p.strategy == BlendStrategy.custom) BlendStrategy.leastHelium
                           else p.strategy
        val try2 = solver.plan(problem)
        if (try2 != null && try2.drainTo == null) return try2
        problem.strategy = BlendStrategy.custom
        return solver.closest(problem, chain)
    }

    /**
     * Returns the supplies with each non-compressor source's pressure set to its `sourceAfter` from the given steps.
     */
    public fun supplies(supplies: List<BlendSupply>, after: List<BlendPlanStep>): List<BlendSupply> {
        val out = supplies.toMutableList()
        for (s in after) {
            val i = out.indexOfFirst { it.id == s.supplyID }
            val nominal = s.sourceAfter
            // Compressor entries and steps without sourceAfter leave the pressure unchanged, and
            // unknown supply IDs are ignored.
            if (i >= 0 && !out[i].isCompressor && nominal != null) {
                out[i] = out[i].copy(pressure = nominal)
            }
        }
        return out
    }
}
