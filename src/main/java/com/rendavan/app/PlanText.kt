/*
 * Turns saved plans into display text and builds the default plan a user starts from, reading only
 * its arguments and the library held by AppState.
 */
package com.rendavan.app

import com.rendavan.divekit.GasClass
import com.rendavan.divekit.PlanCircuit
import com.rendavan.divekit.PlanLevel
import com.rendavan.divekit.PlanTank
import com.rendavan.divekit.SavedPlan

object PlanText {
    /**
     * An empty name falls back to a fixed placeholder before loc is applied.
     */
    fun title(p: SavedPlan): String = loc(p.name.ifEmpty { "未命名计划" })

    /// Deepest depth + total runtime.
    fun diveSummary(p: SavedPlan, app: AppSettings): String {
        // A plan with no levels reports depth 0.0, since maxOfOrNull returns null on an empty
        // list.
        val depth = app.depth(p.levels.maxOfOrNull { it.depth } ?: 0.0)
        val runtime = p.levels.sumOf { it.minutes }
        // Runtime is the level minutes summed, then rounded to the nearest minute; levels of 25.0
        // and 12.6 give "38 min".
        return "$depth " + "${Math.round(runtime)} min"
    }

    /// A fresh plan: empty name, a single level, the last bottom tank (else the first
    /// trimix tank, else the first tank) and the first OC profile.
    fun newPlan(state: AppState): SavedPlan {
        val lib = state.library
        val lastTankId = PlanBottomTank.last(state)
        // A remembered id that matches no library tank falls through to the next choice; an empty
        // tank list leaves the plan with no tank.
        val tank = lib.tanks.firstOrNull { it.id == lastTankId }
            ?: lib.tanks.firstOrNull { it.gasClass == GasClass.trimix }
            ?: lib.tanks.firstOrNull()
        return SavedPlan.make(
            name = "",
            levels = listOf(PlanLevel(depth = 30.0, minutes = 25.0)),
            circuit = PlanCircuit.openCircuit,
            mainTank = tank?.let { PlanTank(tank = it) },
            paramsProfileID = lib.ocProfiles.firstOrNull()?.id,
        )
    }
}
