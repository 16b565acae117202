/*
 * Renders the MOD ppO2 setting as a PPO2Row bounded by InputRange.profilePPO2Max. Each run reads
 * modPPO2 from the blender settings, and a remembered callback copies the settings with the new
 * value through the store. No unit conversion is involved, so the callback's only cache key is the
 * store instance.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rendavan.divekit.InputRange
import kotlin.ranges.ClosedFloatingPointRange

internal class BlenderModPpo2Content(
    private val settings: BlenderSettings,
    private val store: BlenderStore,
) {
    @Composable
    operator fun invoke() {
        // ppO2 is stored and shown in the same form, so unlike the pressure and temperature
        // rows there is no display conversion or rounding here.
        val value: Double = this.settings.modPPO2
        val range: ClosedFloatingPointRange<Double> = InputRange.profilePPO2Max
        // Rebuilt only on first composition or when the store instance changes; it writes
        // the row's value directly into modPPO2.
        val setValue = remember(store) {
            { d: Double ->
                store.editSettings { it.copy(modPPO2 = d) }
            }
        }
        // The label is a fixed literal and, unlike the other rows, is not passed through loc.
        PPO2Row("MOD ppO₂", value, range, setValue)
    }
}
