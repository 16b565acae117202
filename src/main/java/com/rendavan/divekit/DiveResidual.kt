/*
 * Captures tissue loading and oxygen exposure left after a dive. Each read of summary rebuilds a
 * ResidualSummary from the tissue arrays, the most loaded compartment and the surfacing gradient
 * factor.
 */
package com.rendavan.divekit

/**
 * The residual state after a dive.
 */
data class DiveResidual(
    val tissues: TissueState,
    /** CNS% carried in. */
    val cns: Double,
    /** OTU accrued earlier today. */
    var otuToday: Double,
    val hoursIntoDay: Double,
    val intervalHours: Double,
) {
    val summary: ResidualSummary
        get() {
            // Inert-gas pressure of a compartment saturated with air at the surface (minus water vapour).
            val surfaceN2 = (tissues.env.surfacePressure - alveolarWaterVapor) * Gas.air.n2
            var leadIndex = 0
            var maxRatio = 0.0
            for (i in 0 until tissues.pN2.size) {
                // Helium counts with nitrogen, so 0.9 bar N2 plus 0.3 bar He over a surfaceN2 of
                // 0.75 gives 1.6, reported as 160.
                val ratio = (tissues.pN2[i] + tissues.pHe[i]) / surfaceN2
                if (ratio > maxRatio) {
                    leadIndex = i
                    maxRatio = ratio
                }
            }
            // Compartment numbers start at one, and a negative gradient factor at the surface is
            // clamped to zero.
            return ResidualSummary(
                intervalHours,
                leadIndex + 1,
                maxRatio * 100,
                maxOf(0.0, tissues.gradientFactor(0.0)),
                cns,
                otuToday
            )
        }

    companion object {
        /** CNS clock half-time, minutes. */
        const val cnsHalfTimeMinutes = 90.0
    }
}
