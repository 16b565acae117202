/*
 * Helpers for upper-case random ids, wall-clock milliseconds and a natural-order string
 * comparison. The comparison keeps separate indices for the two strings, because digit runs of
 * equal value can differ in length.
 */
package com.rendavan.divekit

import java.util.UUID

/** Upper-case random UUID string. */
fun newId(): String = UUID.randomUUID().toString().uppercase()

/** Milliseconds since epoch. */
fun nowMillis(): Long = System.currentTimeMillis()

/**
 * Numeric-aware string comparison for natural ordering ("10" after "9").
 *
 * Compares digit runs by numeric value (longest run sorts later, then digit-wise),
 * and everything else case-insensitively.
 */
fun localizedStandardCompare(a: String, b: String): Int {
    var i = 0
    var j = 0
    while (i < a.length && j < b.length) {
        val ca = a[i]
        val cb = b[j]
        if (ca.isDigit() && cb.isDigit()) {
            var ei = i
            while (ei < a.length && a[ei].isDigit()) ei++
            var ej = j
            while (ej < b.length && b[ej].isDigit()) ej++
            val na = a.substring(i, ei).trimStart('0')
            val nb = b.substring(j, ej).trimStart('0')
            // Returns the raw length difference, not just -1 or 1. For "9" vs "10" this gives 1 -
            // 2 = -1.
            if (na.length != nb.length) return na.length - nb.length
            val cmp = na.compareTo(nb)
            if (cmp != 0) return cmp
            i = ei
            j = ej
        } else {
            val cmp = ca.lowercaseChar().compareTo(cb.lowercaseChar())
            if (cmp != 0) return cmp
            i++
            j++
        }
    }
    // Once one string is used up, the leftover lengths decide. "ab" vs "abc" gives 0 - 1 = -1, so
    // a prefix sorts first.
    return (a.length - i) - (b.length - j)
}
