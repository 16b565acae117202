/*
 * Contract for objects that carry a string id.
 */
package com.rendavan.divekit

interface Identifiable {
    val id: String
}
