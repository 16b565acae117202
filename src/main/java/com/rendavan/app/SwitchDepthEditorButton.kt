/*
 * Confirm button for a switch-depth edit. It is enabled by a precomputed check, but on click it
 * re-runs context.check on the current depth and saves and navigates back only when that passes.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.rendavan.gasselection.GasSelector

/** 确认按钮：校验通过才写回并返回，否则不做任何事。 */
private class SwitchDepthEditorButton(
    private val result: GasSelector.OverrideCheck,
    private val context: SwitchEditContext,
    private val depth: Double,
    private val onSave: (Double) -> Unit,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun RowScope.invoke() {
        BarButton(
            label = loc("确认"),
            enabled = result.isValid,
            prominent = true,
            onClick = {
                if (context.check(depth).isValid) {
                    // onSave runs before onBack, so the depth is written before leaving.
                    onSave(depth)
                    onBack()
                }
            },
        )
    }
}
