/*
 * Wraps BailoutDrillView as a composable function object bound to the editor model and the
 * contingency to drill.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

import com.rendavan.divekit.Contingency

private class BailoutDrillContent(val model: PlanEditorModel, val contingency: Contingency) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BailoutDrillView(model, contingency)
    }
}
