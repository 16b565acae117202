/*
 * Holds one ICD finding at a gas switch. The limit is one fifth of heDrop.
 */
package com.rendavan.divekit

data class ICDWarning(
    val depth: Double,
    val from: Gas,
    val to: Gas,
    val n2Rise: Double,
    val heDrop: Double,
    val runtime: Double,
) {
    val limit get() = heDrop / 5
}
