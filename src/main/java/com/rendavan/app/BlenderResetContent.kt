/*
 * Renders a reset action row in the danger color. The remembered action rewrites ambientC and
 * modPPO2 with values taken from newly built default BlenderSettings, while copy leaves every
 * other field, including both decimal flags, as it was. Unlike the precision toggles, the action
 * takes no argument and calls no rounding step.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class BlenderResetContent(
    private val store: BlenderStore,
) {
    @Composable
    operator fun invoke() {
        // The action is built once and reused until a different store instance arrives; it
        // captures nothing but the store.
        val action = remember(store) {
            {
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
        }
        // The row receives the localized label, the danger color and the cached action.
        ActionRow(
            loc("恢复默认设置"),
            color = AppColors.danger,
            onClick = action,
        )
    }
}
