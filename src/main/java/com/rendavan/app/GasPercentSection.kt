/*
 * Binds the tank's oxygen and helium percentages to a GasPercentRow.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.rendavan.divekit.Gas
import com.rendavan.divekit.Tank
import kotlin.math.roundToLong

@Composable
internal fun GasPercentSection(state: MutableState<Tank>) {
    // Each edit writes both percentages in a single changeTank call.
    GasPercentRow(
        o2 = tankOf(state).o2,
        he = tankOf(state).he,
        onChange = remember { { o2, he -> changeTank(state, { this.o2 = o2; this.he = he }) } },
    )
}

/** O₂ / He percentages as a gas pill and two digit fields; edits come back as percents with one decimal. */
@Composable
internal fun GasPercentRow(o2: Double, he: Double, onChange: (Double, Double) -> Unit) {
    val gas = Gas.percent(o2, he)
    FormRow {
        GasPill(gas)
        Spacer(Modifier.weight(1f))
        BlendGasDigits(gas) { g -> onChange((g.o2 * 1000).roundToLong() / 10.0, (g.he * 1000).roundToLong() / 10.0) }
    }
}
