/*
 * Renders the gas-decimals toggle from the blender settings. Toggling it copies the settings with
 * the new flag through editSettings and then calls roundInputs on the same store, so a precision
 * change is always followed by a rounding step. The callback is cached in the composition, keyed
 * only on the store instance.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class BlenderGasDecimalsContent(
    private val settings: BlenderSettings,
    private val store: BlenderStore,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C753@40452L71,753@40414L109:GasBlender.kt#cbr536")
        if (((changed and 0x3) != 2) || (!composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2035378281,
                    changed,
                    0xFFFFFFFF.toInt(),
                    "com.rendavan.app.BlenderSettingsView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GasBlender.kt:753)"
                )
            }
            val gasDecimals: Boolean = this.settings.gasDecimals
            composer.startReplaceGroup(993905149)
            sourceInformation(composer, "CC(remember):GasBlender.kt#9igjgp")
            val invalid = composer.changedInstance(this.store)
            val store = this.store
            var rememberedValue = composer.rememberedValue()
            // Rebuilt only on first composition or when the store instance changes; the toggle
            // value itself is not captured, so it never goes stale.
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = { enabled: Boolean ->
                    store.editSettings { it.copy(gasDecimals = enabled) }
                    roundInputs(store)
                }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onChange = rememberedValue as (Boolean) -> Unit
            composer.endReplaceGroup()
            // The displayed state comes from the settings held by this object, read fresh on every
            // run of the body.
            ToggleRow(loc("气体精度"), gasDecimals, null, false, onChange, composer, 0, 12)
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        // When skipping, the previous toggle output stays in place.
        composer.skipToGroupEnd()
    }
}
