/*
 * Builds the built-in recipes with ids made from each gas badge. It orders recipes for display
 * through a pairwise less rule turned into a comparator, and checks whether a list already holds a
 * blend.
 */
package com.rendavan.divekit

import kotlin.math.abs

/**
 * The catalog of saved gas mixtures: the built-in standard fill types and the display sort that keeps
 * starred recipes first. Pure, no persistence.
 */
object GasRecipes {
    private fun builtin(o2: Double, he: Double = 0.0): GasRecipe {
        // Divides by 100 because Gas takes fractions, so builtin(32.0) gives Gas(0.32, 0.0).
        val g = Gas(o2 / 100, he / 100)
        return GasRecipe("builtin." + g.badge, o2 = o2, he = he, builtIn = true)
    }

    /** The built-in standard fill types: nitrox blends then trimix blends. */
    val builtIns: List<GasRecipe>
        get() = listOf(
            builtin(28.0), builtin(32.0), builtin(36.0), builtin(40.0), builtin(50.0),   // nitrox (EAN28–EAN50)
            builtin(21.0, 35.0), builtin(18.0, 45.0), builtin(15.0, 55.0), builtin(12.0, 65.0), builtin(10.0, 70.0),   // trimix common blends
        )

    /** The id of the built-in EAN28. */
    val ean28ID: String get() = "builtin." + Gas(0.28, 0.0).badge

    /**
     * Display order: starred first, then by gas via [Gas.blendOrder], then a pressure tie-break,
     * then built-in before custom, then name.
     */
    fun sorted(list: List<GasRecipe>, starred: Set<String>): List<GasRecipe> {
        fun less(a: GasRecipe, b: GasRecipe): Boolean {
            // Returning ax when star states differ puts a first only when a is the starred one.
            val ax = starred.contains(a.id)
            if (ax != starred.contains(b.id)) return ax
            if (!a.sameGas(b.gas)) return Gas.blendOrder(a.gas, b.gas)
            // A missing pressure sorts as 0, so it comes before any set pressure.
            if ((a.pressure ?: 0.0) != (b.pressure ?: 0.0)) return (a.pressure ?: 0.0) < (b.pressure ?: 0.0)
            if (a.builtIn != b.builtIn) return a.builtIn
            return a.title.compareTo(b.title) < 0
        }
        // If less fails both ways the pair ties, and the stable sort keeps input order.
        return list.sortedWith { a, b -> if (less(a, b)) -1 else if (less(b, a)) 1 else 0 }
    }

    /** Whether `list` already contains a blend equal to `gas` + `pressure`. */
    fun contains(list: List<GasRecipe>, gas: Gas, pressure: Double?): Boolean =
        list.any { recipe ->
            val p = recipe.pressure
            // One null pressure and one set pressure never match; two set ones match within 0.5.
            recipe.sameGas(gas) && ((p == null && pressure == null) || (p != null && pressure != null && abs(p - pressure) < 0.5))
        }
}
