/*
 * Keeps a most-recent-first memory of gas mixes and builds the list a picker shows from it. adding
 * puts the new mix in front, drops earlier equivalents and trims the list. shown takes the head of
 * the memory and then fills the free slots from a default list. Both treat mixes as equal when
 * their O₂ and He fractions differ by less than 0.0005.
 */
package com.rendavan.divekit

import kotlin.math.abs
import kotlin.math.max

/**
 * The diver's recently used gas mixes, and which mixes a picker shows.
 */
object RecentMixes {

    /** Maximum number of remembered mixes. */
    const val limit: Int = 10

    /** Fallback mixes shown when the memory has fewer entries than slots. */
    val defaults: List<Gas> = listOf(Gas.air, Gas.nitrox(32.0), Gas.nitrox(50.0), Gas.trimix(21.0, 35.0))

    /** Fallback mixes for the top-up picker. */
    val topUpDefaults: List<Gas> = listOf(Gas.air, Gas.nitrox(50.0), Gas.nitrox(32.0), Gas.helium)

    /** True when two mixes have the same O₂ and He fractions within a small tolerance. */
    fun same(a: Gas, b: Gas): Boolean =
        abs(a.o2 - b.o2) < 0.0005 && abs(a.he - b.he) < 0.0005

    /** The memory with [gas] pushed to the front and any duplicate of it removed,
     *  cut to at most [limit] entries (at least one). */
    fun adding(gas: Gas, list: List<Gas>, limit: Int = RecentMixes.limit): List<Gas> =
        (listOf(gas) + list.filterNot { same(it, gas) }).take(max(1, limit))

    /** The first [count] mixes of [list], padded with [defaults] that aren't already
     *  present until [count] slots are filled. */
    fun shown(list: List<Gas>, count: Int = 4,
              defaults: List<Gas> = RecentMixes.defaults): List<Gas> {
        // A memory longer than count is cut, e.g. five stored mixes with count 4 show the newest
        // four.
        val out = list.take(count).toMutableList()
        for (f in defaults) {
            if (out.size >= count) break
            // Only defaults are checked against the slots already filled; duplicates within list
            // itself stay. Example: list [EAN32] gives [EAN32, air, EAN50, trimix 21/35].
            if (out.any { same(it, f) }) continue
            out.add(f)
        }
        return out
    }
}
