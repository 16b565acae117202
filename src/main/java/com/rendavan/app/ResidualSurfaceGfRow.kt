/*
 * Shows the residual surface GF in a labelled row, passed through displayInt with a percent sign.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

import com.rendavan.divekit.ResidualSummary

internal class ResidualSurfaceGfRow(val res: ResidualSummary) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        LabelRow(loc("水面 GF"), "${displayInt(res.surfaceGF)} %")
    }
}
