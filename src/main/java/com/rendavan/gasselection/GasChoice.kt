/*
 * Holds one gas selection outcome: the chosen mix, whether it replaced the prior mix, why it was
 * picked, and any constraints it still breaks.
 */
package com.rendavan.gasselection

// MARK: - 選氣結果

/**
 * 一次選氣的最終結果。
 */
data class GasChoice(
    val mix: Mix,
    /** 是否從先前的 mix 切換過來（`false` ＝ 沿用先前）。 */
    val switched: Boolean,
    /** 選此 mix 的原因。 */
    val reason: Reason,
    /** 此 mix 的約束違反；空 ＝ 完全有效。 */
    val violations: List<GasViolation>
) {
    /** 選氣原因。 */
    enum class Reason {
        keepCurrent,
        moreOxygen,
        lessNarcotic,
        lowerDensity,
        avoidsICD,
        currentInvalid,
        noValidGas,
        override
    }
}
