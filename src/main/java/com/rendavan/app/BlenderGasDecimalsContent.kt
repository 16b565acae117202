/*
 * Renders the gas-decimals toggle from the blender settings. Toggling it copies the settings with
 * the new flag through editSettings and then calls roundBlenderInputs on the same store, so a precision
 * change is always followed by a rounding step. The callback is cached in the composition, keyed
 * only on the store instance.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class BlenderGasDecimalsContent(
    private val settings: BlenderSettings,
    private val store: BlenderStore,
) {
    @Composable
    operator fun invoke() {
        val gasDecimals: Boolean = this.settings.gasDecimals
        // Rebuilt only on first composition or when the store instance changes; the toggle
        // value itself is not captured, so it never goes stale.
        val onChange = remember(store) {
            { enabled: Boolean ->
                store.editSettings { it.copy(gasDecimals = enabled) }
                store.roundBlenderInputs()
            }
        }
        // The displayed state comes from the settings held by this object, read fresh on every
        // run of the body.
        ToggleRow(loc("气体精度"), gasDecimals, onCheckedChange = onChange)
    }
}
