/*
 * Renders the allow-drain toggle for the blend problem. Each run reads the current allowDrain flag
 * from the problem, and a remembered callback writes the toggled flag back inside the store's
 * problem edit. The body is skipped when the caller reports unchanged input and the composer
 * allows skipping.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.rendavan.divekit.BlendProblem

internal class BlenderDrainContent(
    private val problem: BlendProblem,
    private val store: BlenderStore,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C749@40197L45,749@40160L82:GasBlender.kt#cbr536")
        if (((changed and 0x3) != 2) || (!composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1816599127,
                    changed,
                    0xFFFFFFFF.toInt(),
                    "com.rendavan.app.BlenderSettingsView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GasBlender.kt:749)"
                )
            }
            val allowDrain: Boolean = this.problem.allowDrain
            composer.startReplaceGroup(993896963)
            sourceInformation(composer, "CC(remember):GasBlender.kt#9igjgp")
            val invalid = composer.changedInstance(this.store)
            val store = this.store
            var rememberedValue = composer.rememberedValue()
            // The callback is built on first composition, when the slot still holds
            // Composer.Empty, and rebuilt only when a different store instance arrives, so
            // repeated recompositions give ToggleRow the same lambda.
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = { enabled: Boolean ->
                    store.editProblem {
                        // The flag is stored exactly as the toggle reports it; no other field of
                        // the problem is touched.
                        this.allowDrain = enabled
                    }
                }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onChange = rememberedValue as (Boolean) -> Unit
            composer.endReplaceGroup()
            // The label text goes through loc, and allowDrain is the toggle's current state.
            ToggleRow(loc("允许放气"), allowDrain, null, false, onChange, composer, 0, 12)
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        // Skipped path: the previous output for this group is reused.
        composer.skipToGroupEnd()
    }
}
