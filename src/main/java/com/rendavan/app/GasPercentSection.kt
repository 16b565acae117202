/*
 * Binds the tank's oxygen and helium percentages to a GasPercentRow.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rendavan.divekit.Tank

@Composable
internal fun GasPercentSection(state: MutableState<Tank>) {
    // Each edit writes both percentages in a single changeTank call.
    GasPercentRow(
        o2 = tankOf(state).o2,
        he = tankOf(state).he,
        onChange = remember { { o2, he -> changeTank(state, { this.o2 = o2; this.he = he }) } },
    )
}
