package com.rendavan.gasselection

// MARK: - 進入選氣的候選

/** 進入選氣的候選。 */
data class GasCandidate(
    val mix: Mix,
    /** 該氣的 PPO₂ 上限；`null` ＝ 未指定。 */
    val maxPPO2: Double? = null,
    /** 已遺失。 */
    val lost: Boolean = false,
    /** 該氣被指定使用的深度（米）；`null` ＝ 未限制。 */
    val forcedDepth: Double? = null,
)
