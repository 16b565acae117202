/*
 * Contract for objects that carry a string id.
 */
package com.rendavan.divekit

interface Identifiable {
    val id: String
}

/** Inserts [item] right after the element with id [afterId], or at the end when there is none. */
fun <T : Identifiable> insert(list: MutableList<T>, item: T, afterId: String) {
    val i = list.indexOfFirst { it.id == afterId }
    if (i >= 0) list.add(i + 1, item) else list.add(item)
}
