/*
 * Shows the calibration view for one cylinder, subtitled by its size and the live-cooling title.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

class CalibrationSheet(
    private val key: String,
    private val cyl: BlendCylinder,
    private val store: BlenderStore,
    private val router: Router,
) {
    @Composable
    operator fun invoke() {
        val subtitle = "${cyl.sizeText} · ${store.settings.liveCooling.title}"
        // Dismissing pops the top router sheet.
        CalibrationView(key, subtitle, { router.sheets.pop() })
    }
}
