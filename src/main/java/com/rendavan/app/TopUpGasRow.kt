/*
 * Renders a form row whose content is a TopUpViewDigits built from the blender settings and the
 * shared top-up gas state. Any edit therefore goes through that MutableState<Gas>, not through
 * this class. All it does is wrap that content in FormRow.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.Gas

// Form row that lets the user pick the top-up gas
internal class TopUpGasRow(
    private val settings: BlenderSettings,
    private val topGas: MutableState<Gas>,
) {
    @Composable
    operator fun invoke() {
        FormRow {
            with(TopUpViewDigits(settings, topGas)) { invoke() }
        }
    }
}
