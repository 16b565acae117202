/*
 * Shows a read-only row of estimated buoyancy, filling its two placeholders in order with the
 * empty and full values formatted by AppSettings.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.SpecBuoyancy

internal class SpecEditorBuoyancyLabelRow(
    private val app: AppSettings,
    private val b: SpecBuoyancy
) {

    @Composable
    operator fun invoke() {
        LabelRow(loc("估算浮力"),
            locf("空 %@ / 满 %@", app.buoyancy(b.empty), app.buoyancy(b.full)))
    }
}
