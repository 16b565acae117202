/*
 * Switches the tank's doubles flag on or off, and unlike the numeric rows it calls changeTank
 * without the third true argument.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rendavan.divekit.Tank

/** 双瓶：容积、重量 ×2。 */
class DoublesToggleRow(
    private val tank: MutableState<Tank>,
) {
    @Composable
    fun Content() {
            ToggleRow(loc("双瓶（容积、重量 ×2）"), readTank(tank).doubles,
                onCheckedChange = { changeTank(tank, { doubles = it }) },
            )
    }
}
