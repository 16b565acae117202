/*
 * Holds one dive stretch: its depths, duration, gas and breathing mode.
 */
package com.rendavan.divekit

data class DiveSegment(
    val kind: SegmentKind,
    val startDepth: Double,
    val endDepth: Double,
    val minutes: Double,
    val runtime: Double,
    val gas: Gas,
    val mode: BreathingMode = BreathingMode.OpenCircuit,
) {
    /**
     * runtime marks the segment's end, so runtime 20 minus 5 minutes gives a start of 15.
     */
    val startRuntime: Double
        get() = runtime - minutes
}
