package com.rendavan.divekit

/**
 * Thermal state of one tank: the settled value, the gas it holds, and the
 * gas (`gasC`) and wall (`wallC`) temperatures.
 */
data class ThermalState(
    var settled: Double,
    var gas: Gas,
    var gasC: Double,
    var wallC: Double,
)
