package com.rendavan.app

import com.rendavan.divekit.Gas

/** One segment of a bar drawn in a single [gas], spanning [from] to [to];
 *  [drain] marks a draining segment. */
data class BarSegment(
    val gas: Gas,
    val from: Double,
    var to: Double,
    val drain: Boolean = false,
)
