/*
 * Shows the supply's gas pill, a flexible spacer, then an O₂/He digit pair that edits the shared
 * supply state.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.InputRange

@Composable
fun RowScope.GasDigitsRowContent(store: BlenderStore, supply: MutableState<BlendSupply>) {
    GasPill(supply.value.gas)
    Spacer(Modifier.weight(1f))
    // Round to one decimal place when gas decimals are enabled, otherwise to whole percent
    val d = if (store.settings.gasDecimals) 10.0 else 1.0
    // E.g. with decimals on, 20.96 becomes round(209.6)/10 = 21.0; with decimals off, it becomes
    // 21.
    val o2v = Math.round(supply.value.o2 * d) / d
    val hev = Math.round(supply.value.he * d) / d
    // An O₂ commit stores both values that InputRange.gas returns, so He may change too. A He
    // commit keeps the stored O₂ and saves only the He result.
    DigitPair(
        x = o2v, y = hev,
        xLabel = "O₂ %", yLabel = "He %",
        width = if (store.settings.gasDecimals) 56.dp else 48.dp,
        decimals = store.settings.gasDecimals,
        onXCommit = { v -> val (o, h) = InputRange.gas(v, supply.value.he); supply.value = supply.value.copy(o2 = o, he = h) },
        onYCommit = { v -> val (_, h) = InputRange.gas(supply.value.o2, v); supply.value = supply.value.copy(he = h) }
    )
}
