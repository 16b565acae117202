/*
 * Moves pressure data between blend supplies and tanks, matching by tankID and passing
 * non-cylinder supplies through unchanged. syncingCylinders refreshes cylinder supplies from their
 * tanks, and tanksAfterBlend writes their pressures onto tank copies. Small helpers pick a best
 * element and compare lists lexicographically with exact equality.
 */
package com.rendavan.divekit

import kotlin.math.abs
import kotlin.math.max

/**
 * 返回副本：气瓶型供气按 tanks 中对应气瓶刷新成分、压力和容积；
 * 目标气瓶本身、无 tankID 或已找不到对应气瓶的供气一律禁用。
 */
fun BlendProblem.syncingCylinders(tanks: List<Tank>, target: String?): BlendProblem {
    val p = copy()
    val blendSupplies = supplies.map { supply ->
        when (supply.kind) {
            BlendSupply.Kind.cylinder -> {
                val tId = supply.tankID
                val cyl = if (tId != null && tId != target) tanks.firstOrNull { it.id == tId } else null
                if (cyl == null) {
                    supply.copy(enabled = false)
                } else {
                    // Keeps the supply's id and enabled flag, takes gas, pressure and volume from
                    // the tank, and resets outletC to its default.
                    BlendSupply(cyl, supply.id, supply.enabled)
                }
            }
            else -> supply
        }
    }
    p.supplies = blendSupplies
    return p
}

fun tanksAfterBlend(tanks: List<Tank>, supplies: List<BlendSupply>, date: Long = nowMillis()): List<Tank> {
    val result = tanks.map { it.copy() }.toMutableList()
    for (source in supplies) {
        if (source.kind != BlendSupply.Kind.cylinder) continue
        val tankID = source.tankID ?: continue
        val idx = result.indexOfFirst { it.id == tankID }
        if (idx < 0) continue
        // Clamp to zero and round to one decimal place.
        val target = (max(0.0, source.pressure) * 10).rounded() / 10
        // A tank with no filledPressure counts as holding its working pressure.
        val current = result[idx].filledPressure ?: result[idx].workingPressure
        // Writes only on a real change, so a tank already at the target keeps its modifiedAt; if
        // several supplies name one tank, the last one wins.
        if (abs(current - target) > 0.05) {
            result[idx].filledPressure = target
            result[idx].modifiedAt = date
        }
    }
    return result
}

/**
 * Keeps the current best unless better(x, best) is true, so ties go to the earliest element; an
 * empty list gives null.
 */
fun <T> List<T>.minBy(better: (T, T) -> Boolean): T? {
    if (isEmpty()) return null
    var best = this[0]
    for (i in 1 until size) {
        val x = this[i]
        if (better(x, best)) best = x
    }
    return best
}

/** Plain lexicographic `<` on double lists. */
fun lexPrecedes(a: List<Double>, b: List<Double>): Boolean {
    val n = minOf(a.size, b.size)
    for (i in 0 until n) {
        if (a[i] < b[i]) return true
        if (b[i] < a[i]) return false
    }
    // When all shared elements are equal, the shorter list precedes, so equal lists give false.
    return a.size < b.size
}

fun lexEqual(a: List<Double>, b: List<Double>): Boolean {
    if (a.size != b.size) return false
    for (i in a.indices) if (a[i] != b[i]) return false
    return true
}

/** Plain lexicographic `<` on int lists. */
fun lexPrecedesInt(a: List<Int>, b: List<Int>): Boolean {
    val n = minOf(a.size, b.size)
    for (i in 0 until n) {
        if (a[i] < b[i]) return true
        if (b[i] < a[i]) return false
    }
    return a.size < b.size
}
