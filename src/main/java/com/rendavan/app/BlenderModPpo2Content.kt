/*
 * Renders the MOD ppO2 setting as a PPO2Row bounded by InputRange.profilePPO2Max. Each run reads
 * modPPO2 from the blender settings, and a remembered callback copies the settings with the new
 * value through the store. No unit conversion is involved, so the callback's only cache key is the
 * store instance.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.rendavan.divekit.InputRange
import kotlin.ranges.ClosedFloatingPointRange

internal class BlenderModPpo2Content(
    private val settings: BlenderSettings,
    private val store: BlenderStore,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C759@41086L52,759@41028L110:GasBlender.kt#cbr536")
        if (((changed and 0x3) != 2) || (!composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -930270671,
                    changed,
                    0xFFFFFFFF.toInt(),
                    "com.rendavan.app.BlenderSettingsView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GasBlender.kt:759)"
                )
            }
            // ppO2 is stored and shown in the same form, so unlike the pressure and temperature
            // rows there is no display conversion or rounding here.
            val value: Double = this.settings.modPPO2
            val range: ClosedFloatingPointRange<Double> = InputRange.profilePPO2Max
            composer.startReplaceGroup(993925418)
            sourceInformation(composer, "CC(remember):GasBlender.kt#9igjgp")
            val invalid = composer.changedInstance(this.store)
            val store = this.store
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Empty) {
                // Rebuilt only on first composition or when the store instance changes; it writes
                // the row's value directly into modPPO2.
                rememberedValue = { d: Double ->
                    store.editSettings { it.copy(modPPO2 = d) }
                }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val setValue = rememberedValue as (Double) -> Unit
            composer.endReplaceGroup()
            // The label is a fixed literal and, unlike the other rows, is not passed through loc.
            PPO2Row("MOD ppO₂", value, range, setValue, composer, 6, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        // Skipped path: the earlier PPO2Row output is kept.
        composer.skipToGroupEnd()
    }
}
