/*
 * Offers a danger-tinted action that removes the whole calibration stored under key from the
 * settings.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

class ClearCalibrationAction(
    private val store: BlenderStore,
    private val key: String,
) {
    @Composable
    operator fun invoke() {
        ActionRow(
            loc("清除校准"),
            color = AppColors.danger,
            onClick = {
                store.editSettings({ it.copy(thermalCalibration = it.thermalCalibration - key) })
            }
        )
    }
}
