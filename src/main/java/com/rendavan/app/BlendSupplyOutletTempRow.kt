/*
 * Binds the supply's outlet temperature to the shared temperature row, replacing the supply with a
 * copy holding each new value.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.BlendSupply

internal class BlendSupplyOutletTempRow(private val settings: AppSettings, private val supply: MutableState<BlendSupply>) {
    @Composable
    operator fun invoke() {
        OutletTemperatureRow(app = settings, valueC = supply.value.outletC, onChange = { value -> supply.value = supply.value.copy(outletC = value) })
    }
}
