/*
 * Renders a reset action row in the danger color. The remembered action rewrites ambientC and
 * modPPO2 with values taken from newly built default BlenderSettings, while copy leaves every
 * other field, including both decimal flags, as it was. Unlike the precision toggles, the action
 * takes no argument and calls no rounding step.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class BlenderResetContent(
    private val store: BlenderStore,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C762@41274L110,762@41231L153:GasBlender.kt#cbr536")
        if (((changed and 0x3) != 2) || (!composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1848978649,
                    changed,
                    0xFFFFFFFF.toInt(),
                    "com.rendavan.app.BlenderSettingsView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GasBlender.kt:762)"
                )
            }
            composer.startReplaceGroup(993931492)
            sourceInformation(composer, "CC(remember):GasBlender.kt#9igjgp")
            val invalid = composer.changedInstance(this.store)
            val store = this.store
            var rememberedValue = composer.rememberedValue()
            // The action is built once and reused until a different store instance arrives; it
            // captures nothing but the store.
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = {
                    // Only ambient temperature and MOD ppO2 go back to their defaults
                    store.editSettings {
                        // Each BlenderSettings() call builds a separate default instance only to
                        // read one field, so the reset values always match the class defaults.
                        it.copy(
                            ambientC = BlenderSettings().ambientC,
                            modPPO2 = BlenderSettings().modPPO2
                        )
                    }
                }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val action = rememberedValue as () -> Unit
            composer.endReplaceGroup()
            // The row receives the localized label, the danger color and the cached action.
            ActionRow(
                loc("恢复默认设置"),
                AppColors.danger,
                false,
                action,
                composer,
                48,
                4
            )
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        // Skipped path: the existing action row stays as it was.
        composer.skipToGroupEnd()
    }
}
