/*
 * Names the dive stages that GasConstraints maps to PPO₂ ceilings.
 */
package com.rendavan.gasselection

/**
 * Dive phase. Used to look up the phase-specific PPO₂ ceiling via
 * [GasConstraints.maxPPO2].
 */
enum class DivePhase {
    descent, bottom, ascent, decoStop
}
