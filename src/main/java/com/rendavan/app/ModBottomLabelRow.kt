/*
 * Shows one label row with the gas density at the bottom MOD depth, given in g/L with one decimal.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.rendavan.divekit.format

/** Gas density at the bottom MOD, tinted by the density colour scale. */
@Composable
internal fun ModBottomLabelRow(
    app: AppSettings,
    modBottom: Double,
    rho: Double,
    densityDanger: Double,
    densityCaution: Double,
) {
    // The colour comes from GasInfoView.densityColor given both thresholds and rho; when that
    // returns null the value falls back to white.
    LabelRow(
        label = locf("MOD %@ 处密度", app.depth(modBottom)),
        value = format("%.1f g/L", rho),
        valueColor = GasInfoView.densityColor(densityDanger, densityCaution, rho) ?: Color.White,
    )
}
