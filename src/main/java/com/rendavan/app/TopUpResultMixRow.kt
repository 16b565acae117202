/*
 * Wraps TopUpResultMixContent in a FormRow so the resulting mix shows as a form row. The
 * TopUpResult given at construction is passed on, and none of its fields are read here.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.rendavan.divekit.TopUpResult

// Form row wrapping the resulting-mix content
internal class TopUpResultMixRow(
    private val result: TopUpResult,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$force`: Int,
    ) {
        sourceInformation(`$composer`, "C264@13926L143,264@13918L151:BlendTools.kt#cbr536")
        // The body is bypassed only when the low bits of $force are 0b10 and the composer reports
        // skipping. In that case the FormRow emitted before is kept.
        if (`$force` and 0b11 != 0b10 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1338555553,
                    `$force`,
                    -1,
                    "com.rendavan.app.TopUpView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlendTools.kt:264)",
                )
            }
            // The lambda key 2005914271 matches the trace key used inside TopUpResultMixContent.
            // Each run updates the held lambda with the new result, so FormRow sees a stable
            // content argument.
            FormRow(
                modifier = null,
                content =
                    rememberComposableLambda(
                        2005914271,
                        true,
                        TopUpResultMixContent(result),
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
