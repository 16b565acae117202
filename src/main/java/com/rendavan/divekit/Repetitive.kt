/*
 * Works out residual loads for a repetitive dive from the tissue state at the end of the plan. It
 * off-gasses those tissues on air at depth 0 for the interval and halves CNS every 90 minutes. It
 * carries the daily OTU and the day clock forward unless a full day has passed.
 */
package com.rendavan.divekit

import kotlin.math.max
import kotlin.math.pow

/**
 * Repetitive-dive support: how the loads from a finished [plan] wash out over a surface
 * interval.
 */
object Repetitive {
    /** Residual tissue loads and O₂ exposure [hours] after [plan] surfaced on [planner]. */
    fun afterInterval(plan: DivePlan, planner: DivePlanner, hours: Double): DiveResidual {
        val tissues = planner.state(plan, plan.runtime).tissues
        // A negative interval is treated as zero for all the off-gassing and decay maths.
        val t = max(0.0, hours)
        // Off-gas on air at the surface for the interval.
        if (t * 60.0 > 0.0) tissues.stay(0.0, t * 60.0, Gas.air)
        val cns = plan.cns * 0.5.pow(t * 60.0 / DiveResidual.cnsHalfTimeMinutes)
        val today = planner.residual?.hoursIntoDay ?: 0.0
        // Example: 10 h into the day, a 60 min dive and a 14 h interval give 25 h, so both values
        // reset to 0.
        val since = today + plan.runtime / 60.0 + max(0.0, hours)
        // Once a full day has passed, the daily OTU and the day clock reset.
        val (otuToday, elapsed) = if (since >= 24.0)
            0.0 to 0.0
        else
            plan.otuDay to today + plan.runtime / 60.0 + max(0.0, hours)
        return DiveResidual(tissues, cns, otuToday, elapsed, hours)
    }
}
