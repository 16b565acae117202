/*
 * Shows the pressure of gas to add from result.added. The label carries the badge of the gas
 * currently held in topGas.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.Gas
import com.rendavan.divekit.TopUpResult

// Label row with the pressure of top-up gas to add
internal class TopUpResultAddedRow(
    private val app: AppSettings,
    private val result: TopUpResult,
    private val topGas: MutableState<Gas>,
) {
    @Composable
    operator fun invoke() {
        // Reading topGas.value during composition subscribes this row to the gas state, so
        // picking another gas relabels it. The value is whatever app.pressure returns for
        // result.added, with a "+" placed in front.
        LabelRow(
            label = locf("加 %@", topGas.value.badge),
            value = "+" + app.pressure(result.added),
        )
    }
}
