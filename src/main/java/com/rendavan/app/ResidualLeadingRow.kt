/*
 * Shows a labelled row with the leading compartment number and its load, formatted as "#5 · 87 %".
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

import com.rendavan.divekit.ResidualSummary

internal class ResidualLeadingRow(val res: ResidualSummary) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        LabelRow(loc("领先舱室负荷"), locf("#%d · %@ %%", res.leadingCompartment, "${displayInt(res.loadPercent)}"))
    }
}
