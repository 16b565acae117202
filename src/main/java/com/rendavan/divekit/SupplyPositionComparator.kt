/*
 * Sorts supply pairs by each supply id's entry in the position map, so ids missing from the map
 * sort last via Int.MAX_VALUE.
 */
package com.rendavan.divekit

internal class SupplyPositionComparator(
    private val pos: java.util.HashMap<Any?, Int>
) : Comparator<Pair<*, BlendSupply>> {
    override fun compare(a: Pair<*, BlendSupply>, b: Pair<*, BlendSupply>): Int {
        val x = pos[a.second.id] ?: Int.MAX_VALUE
        val y = pos[b.second.id] ?: Int.MAX_VALUE
        return x.compareTo(y)
    }
}
