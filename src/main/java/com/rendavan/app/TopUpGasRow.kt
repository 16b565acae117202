/*
 * Renders a form row whose content is a TopUpGasRowContent built from the blender settings and the
 * shared top-up gas state. Any edit therefore goes through that MutableState<Gas>, not through
 * this class. The composer calls the instance as a composable lambda, and all it does is wrap that
 * content in FormRow.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.rendavan.divekit.Gas

// Form row that lets the user pick the top-up gas
internal class TopUpGasRow(
    private val settings: BlenderSettings,
    private val topGas: MutableState<Gas>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$force`: Int,
    ) {
        sourceInformation(`$composer`, "C253@13418L177,253@13410L185:BlendTools.kt#cbr536")
        // The body runs unless the low two bits of $force equal 0b10 and the composer is skipping.
        // With $force 2 during a skipping pass, control jumps to the group end and the FormRow
        // already emitted stays.
        if (`$force` and 0b11 != 0b10 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2087627956,
                    `$force`,
                    -1,
                    "com.rendavan.app.TopUpView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlendTools.kt:253)",
                )
            }
            // The composer holds the content lambda under its key and points it at the fresh
            // TopUpGasRowContent on each run, so FormRow gets a stable content argument.
            FormRow(
                modifier = null,
                content =
                    rememberComposableLambda(
                        1959106866,
                        true,
                        TopUpGasRowContent(settings, topGas),
                        `$composer`,
                        54,
                    ),
                `$composer` = `$composer`,
                `$changed` = 48,
                `$default` = 1,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
