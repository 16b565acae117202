/*
 * Shows one row with the deepest depth at which the gas density stays at or under the caution
 * level in the given environment.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.rendavan.divekit.DiveEnvironment
import com.rendavan.divekit.Gas
import com.rendavan.divekit.format

/** Max depth at which the gas density stays at or below the caution level. */
@Composable
internal fun DensityCautionDepthRow(
    densityCaution: Double,
    gas: Gas,
    env: DiveEnvironment,
    app: AppSettings,
) {
    // The caution level appears in the label with one decimal, while the depth from gas.maxDepth
    // is formatted by depthOrUnlimited and always drawn white.
    LabelRow(
        label = locf("密度 ≤ %@ g/L 的最大深度", format("%.1f", densityCaution)),
        value = GasInfoView.depthOrUnlimited(app, gas.maxDepth(densityCaution, env)),
        valueColor = Color.White,
    )
}
