/*
 * Wraps a tank's water volume and doubles flag for ordering, so a 2×12 L set totals 24 L and sorts
 * just after a single 24 L tank.
 */
package com.rendavan.divekit

/**
 * Cylinder water volume, compared by total volume with doubles counted as twice their
 * single tank; at equal totals a single tank sorts before doubles.
 */
internal data class CylinderVolume(
    val liters: Double,
    val doubles: Boolean,
) : Comparable<CylinderVolume> {

    val total: Double get() = if (doubles) liters * 2 else liters

    /**
     * Rounds to tenths so volumes differing only past one decimal compare as equal.
     */
    constructor(t: Tank) : this((t.waterVolume * 10).rounded() / 10, t.doubles)

    override fun compareTo(other: CylinderVolume): Int = when {
        isLess(this, other) -> -1 // self < other
        isLess(other, this) -> 1  // other < self
        else -> 0
    }

    private fun isLess(lhs: CylinderVolume, rhs: CylinderVolume): Boolean {
        if (lhs.total == rhs.total) return !lhs.doubles && rhs.doubles
        return lhs.total < rhs.total
    }
}
