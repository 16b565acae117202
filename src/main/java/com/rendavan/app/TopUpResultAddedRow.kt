/*
 * Shows the pressure of gas to add from result.added. The label carries the badge of the gas
 * currently held in topGas.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.rendavan.divekit.Gas
import com.rendavan.divekit.TopUpResult

// Label row with the pressure of top-up gas to add
internal class TopUpResultAddedRow(
    private val app: AppSettings,
    private val result: TopUpResult,
    private val topGas: MutableState<Gas>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$force`: Int,
    ) {
        sourceInformation(`$composer`, "C271@14335L70:BlendTools.kt#cbr536")
        // The body is bypassed only if the low two bits of $force are 0b10 and the composer is
        // skipping. In that case the previously emitted label stays.
        if (`$force` and 0b11 != 0b10 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1297911590,
                    `$force`,
                    -1,
                    "com.rendavan.app.TopUpView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlendTools.kt:271)",
                )
            }
            // Reading topGas.value during composition subscribes this row to the gas state, so
            // picking another gas relabels it. The value is whatever app.pressure returns for
            // result.added, with a "+" placed in front.
            LabelRow(
                label = locf("加 %@", topGas.value.badge),
                value = "+" + app.pressure(result.added),
                modifier = null,
                `$composer` = `$composer`,
                `$changed` = 0,
                `$default` = 28,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
