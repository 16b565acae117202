/*
 * Records one blend solve result under its key; the flags tell a running or timed-out solve from a
 * finished one.
 */
package com.rendavan.app

import com.rendavan.divekit.BlendSolution

data class Solved(
    val key: String,
    val solution: BlendSolution?,
    /// True while a solve is still running.
    val searching: Boolean = false,
    /// True when the result came from a timeout.
    val timedOut: Boolean = false,
)
