package com.rendavan.divekit

/**
 * One fill step of a blend plan, either from a compressor or from a source
 * cylinder, with the state of your cylinder after the step.
 */
data class BlendPlanStep(
    var supplyID: String,
    var supplyName: String,
    var gas: Gas,
    var isCompressor: Boolean,
    var added: Double,                  // bar added to your cylinder
    var pressureAfter: Double,          // your cylinder's pressure after, bar
    var mixAfter: Gas,                  // your cylinder's mix after
    var sourceBefore: Double?,          // source cylinder bar before, or null
    var sourceAfter: Double?,           // source cylinder bar after, or null
    var cascadeIndex: Int,              // 0-based cascade position
    var cascadeCount: Int,              // total cascade length
    var liters: Double                  // liters for this step
)
