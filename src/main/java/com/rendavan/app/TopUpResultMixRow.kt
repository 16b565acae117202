/*
 * Wraps TopUpResultMixContent in a FormRow so the resulting mix shows as a form row. The
 * TopUpResult given at construction is passed on, and none of its fields are read here.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.TopUpResult

// Form row wrapping the resulting-mix content
internal class TopUpResultMixRow(
    private val result: TopUpResult,
) {
    @Composable
    operator fun invoke() {
        FormRow {
            TopUpResultMixContent(result)(this)
        }
    }
}
