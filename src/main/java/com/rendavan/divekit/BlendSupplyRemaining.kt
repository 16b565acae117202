/*
 * Pairs a supply's id, name and gas with before and after values.
 */
package com.rendavan.divekit

data class BlendSupplyRemaining(
    var supplyID: String,
    var name: String,
    var gas: Gas,
    var before: Double,
    var after: Double,
)
