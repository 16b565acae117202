/*
 * Delegates counting to the solver, which recomputes inversions for both lists on every
 * comparison.
 */
package com.rendavan.divekit

/**
 * Comparator ordering permutations by inversion count (ascending).
 */
internal class InversionComparator(private val solver: BlendSolver) : Comparator<List<Pair<BlendSolver.Group, Double>>> {
    override fun compare(p: List<Pair<BlendSolver.Group, Double>>, q: List<Pair<BlendSolver.Group, Double>>): Int =
        solver.inversions(p).compareTo(solver.inversions(q))
}
