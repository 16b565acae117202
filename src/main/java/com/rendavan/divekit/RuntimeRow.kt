/*
 * Holds one row of a dive runtime table: the segment's kind, depth, duration, runtime, gas, loop
 * use, ppO2 and gradient factor, plus optional consumption, start and setpoint values.
 */
package com.rendavan.divekit

data class RuntimeRow(
    var kind: Kind,
    var depth: Double,
    var minutes: Double,        // includes any gas-switch time
    var runtime: Double,
    var gas: Gas,               // gas breathed during this segment
    var isLoop: Boolean,        // segment breathed on the loop
    var ppO2: Double,
    var gf: Double?,            // gradient factor
    var gasLiters: Double? = null,
    var inspired: Gas? = null,
    var startDepth: Double? = null,
    var startPPO2: Double? = null,
    var setpoint: Double? = null,
    var switchMinutes: Double = 0.0,   // time charged inside this row for switching gas
) {
    enum class Kind { descent, travel, level, ascent, stop, bailout }

    /**
     * This is stop time without switch time, floored at zero, so 3.0 minutes with 1.0 switching
     * gives 2.0.
     */
    val stopMinutes: Double get() = maxOf(0.0, minutes - switchMinutes)
    val isBottomPhase: Boolean
        get() = kind == Kind.descent || kind == Kind.travel || kind == Kind.level
}
