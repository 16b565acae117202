/*
 * Holds a gas as O2 and He fractions, derives N2, builds a short label, and offers both exact and
 * tolerant comparison.
 */
package com.rendavan.gasselection

import kotlin.math.abs
import kotlin.math.max

/**
 * A breathing gas mix defined by oxygen and helium fraction (0.0–1.0). Nitrogen is the remainder. */
class Mix(o2: Double, he: Double = 0.0) {
    /**
     * Adding 0.0 turns -0.0 into 0.0, so hashCode stays consistent with the == based equals.
     */
    val o2: Double = o2 + 0.0
    val he: Double = he + 0.0

    /**
     * Clamped at zero when o2 plus he exceed 1.
     */
    val n2: Double get() = max(0.0, 1 - o2 - he)

    /** Oxygen and helium as whole percents, e.g. `Mix(0.18, 0.45)` → (18, 45). */
    val percents: Pair<Int, Int>
        get() = Pair((o2 * 100).roundHalfUp().toInt(), (he * 100).roundHalfUp().toInt())

    override fun toString(): String {
        val (o, h) = percents
        return when {
            // Mix(0.32) gives EAN32, and Mix(0.18, 0.45) gives TX 18/45.
            h == 0 -> if (o == 21) "AIR" else if (o == 100) "O₂" else "EAN$o"
            else -> "TX $o/$h"
        }
    }

    /// Two mixes are the same if their fractions each differ by less than 0.0005.
    fun isSame(m: Mix): Boolean =
        abs(o2 - m.o2) < 0.0005 && abs(he - m.he) < 0.0005

    /**
     * Unlike isSame, this is exact: Mix(0.21) and Mix(0.2104) are unequal here but match in
     * isSame.
     */
    override fun equals(other: Any?) =
        other is Mix && other.o2 == o2 && other.he == he

    override fun hashCode() =
        31 * o2.hashCode() + he.hashCode()

    companion object {
        val air: Mix = Mix(0.21, 0.0)
        val oxygen: Mix = Mix(1.0, 0.0)
    }
}