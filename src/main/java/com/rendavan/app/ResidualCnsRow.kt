/*
 * Shows the starting CNS from the residual summary in a labelled row, formatted with displayInt
 * and a percent sign.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

import com.rendavan.divekit.ResidualSummary

internal class ResidualCnsRow(val res: ResidualSummary) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        LabelRow(loc("起始 CNS"), "${displayInt(res.cns)} %")
    }
}
