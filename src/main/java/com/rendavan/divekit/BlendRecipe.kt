/*
 * Models a fill as a drain-to pressure followed by ordered steps. Each accessor finds the first
 * step for one component and, if that component is absent, falls back to drainTo for pressures or
 * zero for amounts.
 */
package com.rendavan.divekit

import com.rendavan.divekit.BlendStep.Component

data class BlendRecipe(
    val drainTo: Double,
    val steps: List<BlendStep>,
    val needsDrain: Boolean
) {
    internal fun step(c: Component) = steps.firstOrNull { it.component == c }
    /**
     * With no steps the fill ends at the drain pressure, so drainTo 50 gives final 50.
     */
    val final get() = steps.lastOrNull()?.resultingPressure ?: drainTo
    val heliumAdded get() = step(Component.helium)?.added ?: 0.0
    val oxygenAdded get() = step(Component.oxygen)?.added ?: 0.0
    val topGasAdded get() = step(Component.topGas)?.added ?: 0.0

    val afterHelium get() = step(Component.helium)?.resultingPressure ?: drainTo
    val afterOxygen get() = step(Component.oxygen)?.resultingPressure ?: drainTo
    val heliumLiters get() = step(Component.helium)?.liters ?: 0.0
    val oxygenLiters get() = step(Component.oxygen)?.liters ?: 0.0
    val topGasLiters get() = step(Component.topGas)?.liters ?: 0.0
}
