/*
 * Renders the pressure-decimals toggle from the blender settings. A toggle copies the settings
 * with the new pressureDecimals value through editSettings and then calls roundBlenderInputs on the same
 * store, in that order. The callback is remembered across recompositions and rebuilt only if a
 * different store instance is supplied.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class BlenderPressureDecimalsContent(
    private val settings: BlenderSettings,
    private val store: BlenderStore,
) {
    @Composable
    operator fun invoke() {
        val pressureDecimals: Boolean = this.settings.pressureDecimals
        // Neither the current flag nor the unit is captured, so the store is the only key this
        // cache needs.
        val onChange = remember(store) {
            { enabled: Boolean ->
                store.editSettings { it.copy(pressureDecimals = enabled) }
                store.roundBlenderInputs()
            }
        }
        // The shown state is this.settings.pressureDecimals, read on each run rather than
        // cached.
        ToggleRow(loc("气压精度"), pressureDecimals, onCheckedChange = onChange)
    }
}
