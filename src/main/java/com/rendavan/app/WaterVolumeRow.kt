/*
 * Edits the single-tank water volume in litres with one decimal digit, within
 * InputRange.tankVolume, and writes each committed value back into the tank state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rendavan.divekit.InputRange
import com.rendavan.divekit.Tank

/** 水容积（单瓶）。 */
class WaterVolumeRow(
    private val tank: MutableState<Tank>,
) {
    @Composable
    fun Content() {
            NumberRow(loc("水容积（单瓶）"), readTank(tank).waterVolume, "L", 1, InputRange.tankVolume,
                onValueChange = { d -> changeTank(tank, { waterVolume = d }, true) },
            )
    }
}
