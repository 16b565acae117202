/*
 * Lays out the resulting mix inside a row: a caption that takes all free width, followed by the
 * GasPill for result.mix. This pushes the pill to the row's trailing edge. The weight modifier
 * needs the RowScope supplied by the enclosing FormRow.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.rendavan.divekit.TopUpResult

// Row content showing the resulting mix as a gas pill
internal class TopUpResultMixContent(
    private val result: TopUpResult,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$FormRow`: RowScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        var `$changed` = `$changed`
        sourceInformation(`$composer`, "C265@13952L37,266@14014L33:BlendTools.kt#cbr536")
        // When the caller gave no information about the RowScope (bits 0b110 clear), the composer
        // is asked whether it changed. The answer marks 4 if it changed and 2 if it did not.
        if (`$changed` and 0b110 == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(`$this$FormRow`)) 4 else 2
        }
        // The body is skipped only if the masked value is 0b10010 and the composer is skipping.
        // For example, $changed 0 with an unchanged scope becomes 2, and since 2 is not 18, the
        // body still runs.
        if (`$changed` and 0b10011 != 0b10010 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2005914271,
                    `$changed`,
                    -1,
                    "com.rendavan.app.TopUpView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlendTools.kt:265)",
                )
            }
            Text(
                text = loc("混合后"),
                modifier = with(`$this$FormRow`) { Modifier.weight(1f) },
                `$composer` = `$composer`,
                `$changed` = 0,
                `$changed1` = 0,
                `$default` = 131068,
            )
            GasPill(result.mix, null, false, true, false, false, `$composer`, 3072, 54)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
