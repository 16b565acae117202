/*
 * Compose pieces for gas blending: BlendGasDigits shows a Gas as rounded O₂/He percent digits and
 * rebuilds a trimix from each edit, while RecentMixStrip lays out recent mixes as chips beside a
 * wider chip that pushes the favourites sheet through the app router.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.Gas
import com.rendavan.divekit.GasRecipe
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PressureUnit
import com.rendavan.divekit.RecentMixes
import kotlin.math.roundToLong

/** Convert a unit-native value to bar and hand it to setBar. */
private fun barChange(
    setBar: (Double) -> Unit, unit: PressureUnit, value: Double,
) { setBar(unit.toBar(value)) }

/** O2/He as two percent digits; each edit is clamped by InputRange.gas and turned into a trimix. */
@Composable
fun BlendGasDigits(gas: Gas, fine: Boolean = false, onChange: (Gas) -> Unit) {
    val step = if (fine) 10.0 else 1.0   // one decimal when fine, whole percent otherwise
    // Rounds to the step grid: fine turns 0.215 into 215/10 = 21.5, whole-percent turns 21.5 into
    // 22.
    val o2 = (gas.o2 * 100 * step).roundToLong() / step
    val he = (gas.he * 100 * step).roundToLong() / step
    val size = if (fine) 56.dp else 48.dp
    // Each setter takes the other gas from the unrounded gas rather than the shown digit, so a He
    // of 35.4 survives an O₂ edit; keying remember on gas keeps that value current.
    val setO2 = remember(gas, onChange) { { v: Double -> val (no2, nhe) = InputRange.gas(o2 = v, he = gas.he * 100); onChange(Gas.trimix(no2, nhe)) } }
    val setHe = remember(gas, onChange) { { v: Double -> val (no2, nhe) = InputRange.gas(o2 = gas.o2 * 100, he = v); onChange(Gas.trimix(no2, nhe)) } }
    // The flag is true only in fine mode.
    DigitPair(o2, he, "O₂ %", "He %", size, step == 10.0, setO2, setHe)
}

/**
 * Recently used mixes as chips plus a trailing "收藏（列表）" chip that opens the
 * favourites sheet. Tapping a recent mix hands it to onPick.
 */
@Composable
fun RecentMixStrip(mixes: List<Gas>, current: Gas, onPick: (Gas) -> Unit, onFavorite: (GasRecipe) -> Unit) {
    val router = LocalApp.current.router
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (m in mixes) {
            // Helium strictly between 0 and 1 picks shortBadge; mixes with no helium or pure
            // helium use badge.
            GasChip(
                gas = m, selected = RecentMixes.same(m, current),
                badge = if (m.he > 0 && m.he < 1) m.shortBadge else m.badge,
                showPercents = true, modifier = Modifier.weight(1f), onClick = remember(onPick, m) { { onPick(m) } },
            )
        }
        // Weight 1.2 against 1 per mix: with three mixes this chip takes 1.2/4.2 of the row.
        GasChip(
            loc("收藏（列表）"), selected = false, showPercents = true,
            modifier = Modifier.weight(1.2f),
            onClick = remember(router, onFavorite) { { router.sheets.push { RecentMixSheet(onFavorite, router) } } },
        )
    }
}
