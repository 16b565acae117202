/*
 * Bundles the mutable limits that gas choices are checked against. maxPPO2 turns a dive phase into
 * its oxygen ceiling, and deco stops get an extra allowance on top of the deco limit.
 */
package com.rendavan.gasselection

// MARK: - 約束

/**
 * 氣體 / 模型約束。
 */
data class GasConstraints(
    /** bottom / descent 階段 max PPO₂ 上限。 */
    var bottomMaxPPO2: Double = 1.4,
    /** deco / ascent 階段 max PPO₂ 上限。 */
    var decoMaxPPO2: Double = 1.6,
    /** 最低 PPO₂。 */
    var minPPO2: Double = 0.18,
    /** END 上限（公尺）。 */
    var maxEND: Double = 30.0,
    /** true = O₂ 也當麻醉。 */
    var o2Narcotic: Boolean = true,
    /** 密度硬上限 (g/L)。 */
    var maxDensity: Double = 6.2,
    /** 密度期望 (g/L)。 */
    var preferredDensity: Double = 5.2,
    /** 減壓停留時 PPO₂ 上限的容差。 */
    var stopTolerance: Double = 0.02,
    /** ICD 的 ppO₂ 容差窗口。 */
    var icdO2Window: Double = 0.05,
    /** 浮點容差。 */
    var epsilon: Double = 1e-6,
    /** 最低 ppO₂ 違反的容差。 */
    var hypoxicTolerance: Double = 0.005
) {
    /** 對應 [DivePhase] 的 max PPO₂ 上限。 */
    fun maxPPO2(phase: DivePhase): Double {
        // Descent shares the bottom limit. With the defaults, bottom gives 1.4, ascent 1.6, and a
        // deco stop 1.6 + 0.02 = 1.62.
        return when (phase) {
            DivePhase.descent, DivePhase.bottom -> bottomMaxPPO2
            DivePhase.ascent -> decoMaxPPO2
            DivePhase.decoStop -> decoMaxPPO2 + stopTolerance
        }
    }
}
