/*
 * Holds one saved fill recipe with o2 and he in percent and derives its Gas and display title on
 * demand. sameGas matches it against a Gas held as fractions by scaling those up by 100.
 */
package com.rendavan.divekit

import kotlin.math.abs
import kotlinx.serialization.Serializable

/**
 * A saved gas mixture: the gas to fill, plus an intended cylinder pressure. Identified by [id];
 * a row with builtIn == true is one of the standard fill types shipped with the app.
 */
@Serializable
data class GasRecipe(
    var id: String = newId(),
    var name: String = "",
    var o2: Double,
    var he: Double = 0.0,
    var pressure: Double? = null,   // intended fill pressure; null = no pressure goal
    var builtIn: Boolean = false,
) {
    /**
     * Recomputed on each read, so edits to o2 or he show at once.
     */
    val gas: Gas get() = Gas.percent(o2, he)
    /** The name to show: this row's nickname, else the gas's badge. */
    val title: String get() = name.trim(' ', '\t').ifEmpty { gas.badge }
    /** Whether this recipe is the given blend (compared in percent, within 0.05). */
    fun sameGas(g: Gas): Boolean =
        abs(o2 - g.o2 * 100) < 0.05 && abs(he - g.he * 100) < 0.05
}
