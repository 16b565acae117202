/*
 * Shows the booster outlet temperature row for a blend problem and writes edits back through the
 * store. Each run reads the current boosterOutletC from the problem, passes the app settings
 * unchanged to OutletTemperatureRow, and hands it a change callback that is remembered across
 * recompositions. When the caller reports no change and the composer is skipping, the whole body
 * is skipped.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.rendavan.divekit.BlendProblem

internal class BlenderOutletTempContent(
    private val app: AppSettings,
    private val problem: BlendProblem,
    private val store: BlenderStore,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C747@40076L49,747@40032L93:GasBlender.kt#cbr536")
        if (((changed and 0x3) != 2) || (!composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2008895155,
                    changed,
                    0xFFFFFFFF.toInt(),
                    "com.rendavan.app.BlenderSettingsView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GasBlender.kt:747)"
                )
            }
            val settings: AppSettings = this.app
            val outletC: Double = this.problem.boosterOutletC
            composer.startReplaceGroup(993893095)
            sourceInformation(composer, "CC(remember):GasBlender.kt#9igjgp")
            // Only the store keys this cache: the callback writes the row's value into
            // boosterOutletC as it arrives, with no unit captured, so nothing else can make it
            // stale.
            val invalid = composer.changedInstance(this.store)
            val store = this.store
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = { value: Double ->
                    store.editProblem {
                        this.boosterOutletC = value
                    }
                }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onChange = rememberedValue as (Double) -> Unit
            composer.endReplaceGroup()
            // The row receives the app settings and the raw stored temperature; this class does no
            // conversion of its own.
            OutletTemperatureRow(settings, outletC, onChange, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        // Reached only when the composer can skip; the earlier output of this group is kept.
        composer.skipToGroupEnd()
    }
}
