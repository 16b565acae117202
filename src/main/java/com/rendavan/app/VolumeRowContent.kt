/*
 * Edits the supply's volume in litres through a NumberRow shown to one decimal with
 * InputRange.supplyVolume as its range; each entered value replaces volume in supplyState via
 * copy.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.InputRange

@Composable
internal fun VolumeRowContent(supplyState: MutableState<BlendSupply>) {
    val onValue = remember { { v: Double ->
        supplyState.value = supplyState.value.copy(volume = v)
        Unit
    } }
    NumberRow(loc("水容积"), supplyState.value.volume, "L", 1, InputRange.supplyVolume, onValueChange = onValue)
}
