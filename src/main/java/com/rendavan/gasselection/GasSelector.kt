/*
 * Rounds to the nearest integer with ties away from zero: 2.5 → 3, -2.5 → -3.
 */
package com.rendavan.gasselection

import kotlin.math.floor

// MARK: - Double 的四捨五入（.5 時遠離零）

internal fun Double.roundHalfUp(): Double {
    val fl = floor(this)
    val frac = this - fl
    return if (frac > 0.5 || (frac == 0.5 && this >= 0)) fl + 1.0 else fl
}
