/*
 * Carries one plan's computed readouts for display; first stop, CNS and OTU stay null when not
 * computed.
 */
package com.rendavan.app

data class PlanSummary(
    val runtime: Double,
    val tts: Double,
    val gf: String,
    /// True when the tts readout is a worst-case figure.
    val ttsIsWorst: Boolean,
    /// Null when unavailable.
    val firstStop: Double? = null,
    /// Oxygen toxicity; null when unavailable.
    val cns: Double? = null,
    val otu: Double? = null,
)
