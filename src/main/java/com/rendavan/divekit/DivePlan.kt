/*
 * Holds the result of planning one dive: segments, decompression stops, runtime, gas use, oxygen
 * exposure, warnings, and the settings and residual state it started from. Every field is mutable,
 * and the computed properties read the current lists on each access.
 */
package com.rendavan.divekit

data class DivePlan(
    var segments: List<DiveSegment>,
    var stops: List<DecoStop>,
    var runtime: Double,
    var timeToSurface: Double,
    var noDecoLimit: Double?,
    var gasUsage: List<GasUsage>,
    var cns: Double,
    var otu: Double,
    /** OTU accrued earlier today. */
    var otuDay: Double = 0.0,
    /** CNS% carried in from before this dive. */
    var startCNS: Double = 0.0,
    /** Surface-interval situation this plan started from, when planned after a dive. */
    var startResidual: ResidualSummary? = null,
    var firstStopDepth: Double?,
    var surfacingGF: Double,
    var warnings: List<PlanWarning>,
    var mode: BreathingMode = BreathingMode.OpenCircuit,
    var bottomRuntime: Double = 0.0,
    var gfLow: Double = 0.0,
    var gfHigh: Double = 0.0,
    var rows: List<RuntimeRow> = emptyList(),
    var samples: List<ProfileSample> = emptyList()
) {
    /**
     * Having no stops means the plan stays within no-decompression limits.
     */
    val isDecoDive get() = stops.isNotEmpty()

    /** Deepest segment end depth, or 0 when there are no segments. */
    val maxDepth: Double get() = segments.maxOfOrNull { it.endDepth } ?: 0.0
}
