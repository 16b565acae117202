/*
 * Delegates counting to the solver, which recomputes inversions for both lists on every
 * comparison.
 */
package com.rendavan.divekit

/**
 * Comparator ordering permutations by inversion count (ascending).
 */
internal class InversionComparator(private val solver: BlendSolver) : Comparator<List<BlendStep>> {
    override fun compare(p: List<BlendStep>, q: List<BlendStep>): Int =
        solver.inversions(p).compareTo(solver.inversions(q))
}
