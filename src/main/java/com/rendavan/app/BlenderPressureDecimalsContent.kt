/*
 * Renders the pressure-decimals toggle from the blender settings. A toggle copies the settings
 * with the new pressureDecimals value through editSettings and then calls roundInputs on the same
 * store, in that order. The callback is remembered across recompositions and rebuilt only if a
 * different store instance is supplied.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class BlenderPressureDecimalsContent(
    private val settings: BlenderSettings,
    private val store: BlenderStore,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C754@40587L76,754@40544L119:GasBlender.kt#cbr536")
        if (((changed and 0x3) != 2) || (!composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1011907794,
                    changed,
                    0xFFFFFFFF.toInt(),
                    "com.rendavan.app.BlenderSettingsView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GasBlender.kt:754)"
                )
            }
            val pressureDecimals: Boolean = this.settings.pressureDecimals
            composer.startReplaceGroup(993909474)
            sourceInformation(composer, "CC(remember):GasBlender.kt#9igjgp")
            val invalid = composer.changedInstance(this.store)
            val store = this.store
            var rememberedValue = composer.rememberedValue()
            // Neither the current flag nor the unit is captured, so the store is the only key this
            // cache needs.
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = { enabled: Boolean ->
                    store.editSettings { it.copy(pressureDecimals = enabled) }
                    roundInputs(store)
                }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onChange = rememberedValue as (Boolean) -> Unit
            composer.endReplaceGroup()
            // The shown state is this.settings.pressureDecimals, read on each run rather than
            // cached.
            ToggleRow(loc("气压精度"), pressureDecimals, null, false, onChange, composer, 0, 12)
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        // Skipped path: nothing is recomposed and the earlier output is kept.
        composer.skipToGroupEnd()
    }
}
