/*
 * Searches for a fill plan that brings a cylinder from its start gas toward a target mix using at
 * most three source gases. It splits the moles to add among the sources by grid search, simulates
 * that split and rescales the added amount until the simulated pressure lands on target.
 */
package com.rendavan.divekit

import com.rendavan.divekit.BlendSolver.Context
import com.rendavan.divekit.BlendSolver.Group
import com.rendavan.divekit.BlendSolver.SimResult
import kotlin.math.abs
import kotlin.math.max

fun BlendSolver.closest(q: BlendProblem, gases: List<Gas>): BlendPlan? {
    val ctx = Context(eos.amount(q.startGas, max(0.0, q.startPressure)), eos.amount(q.targetGas, max(0.0, q.targetPressure)), q.startGas, q.targetGas)
    val orderedSources = mutableListOf<Gas>()
    for (gas in gases) if (gas !in orderedSources) orderedSources.add(gas)
    val available = groups(q)
    // One group per source gas, in the order the gases were given.
    val ready = orderedSources.mapNotNull { gas -> available.firstOrNull { it.gas == gas } }
    // No plan without a usable source, with more than three sources (the split search covers at
    // most three), or when the target holds no more gas than the start.
    if (ready.isEmpty() || ready.size > 3 || ctx.nt <= ctx.n0) return null
    var moles = ctx.nt - ctx.n0
    var result = closestPlan(ready, this, q, ctx, moles)
    repeat(6) {
        val final = result ?: return null
        if (abs(final.finalPressure - q.targetPressure) < 1E-2) return result
        // Rescales by the ratio of the two pressures, each offset by 1.01325. For example, a
        // target of 200 and a result of 190 multiply moles by about 1.052.
        moles *= (q.targetPressure + 1.01325) / (final.finalPressure + 1.01325)
        result = closestPlan(ready, this, q, ctx, moles)
    }
    return result
}

private fun closestSplit(
    ctx: Context,
    groups: List<Group>,
    liveMoles: Double,
): List<Double> {
    val targetOxygen = ctx.nt * ctx.target.o2 - ctx.n0 * ctx.start.o2
    val targetHelium = ctx.nt * ctx.target.he - ctx.n0 * ctx.start.he
    fun cost(split: List<Double>): Double {
        val oxygen = groups.zip(split).sumOf { (group, moles) -> group.gas.o2 * moles }
        val helium = groups.zip(split).sumOf { (group, moles) -> group.gas.he * moles }
        // The oxygen error is weighted four times the helium error.
        val oxygenResidual = oxygen - targetOxygen
        val heResidual = helium - targetHelium
        return oxygenResidual * oxygenResidual * 4 + heResidual * heResidual
    }

    return when (groups.size) {
        1 -> listOf(liveMoles)
        // Two sources try 2001 evenly spaced shares of liveMoles. Three try every split on a 1/200
        // grid summing to liveMoles.
        2 -> (0..2000).map { liveMoles * it / 2000.0 }.map { listOf(it, liveMoles - it) }.minBy(::cost)
        else -> (0..200).flatMap { first -> (0..(200 - first)).map { second ->
            listOf(liveMoles * first / 200.0, liveMoles * second / 200.0, liveMoles * (200 - first - second) / 200.0)
        } }.minBy(::cost)
    }
}

private fun closestPlan(groups: List<Group>, solver: BlendSolver, q: BlendProblem, ctx: Context, moles: Double): BlendPlan? {
    // Shares of 1e-9 or less are dropped, so simulate only sees sources that add gas. A failed
    // simulation yields null.
    val guess = groups.zip(closestSplit(ctx, groups, moles)).filter { it.second > 1e-9 }
    if (guess.isEmpty()) return null
    return (solver.simulate(q, 1.0, guess, ctx) as? SimResult.Ok)?.plan
}
