/*
 * Renders the booster minimum-suction pressure as an editable number row. The value is read from
 * the blend problem and passed through the unit's display conversion, then rounded for showing.
 * Edits go the other way: the entered value is converted with toBar and written into the problem
 * through the store. The edit callback is cached in the composition and rebuilt only when the
 * store instance or the unit changes.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PressureUnit
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Holds everything the row needs: the unit for converting both ways, the problem to read from, the
 * rounding multiplier scale, the places shown by NumberRow, and the store that receives edits.
 */
internal class BlenderMinSuctionContent(
    private val unit: PressureUnit,
    private val problem: BlendProblem,
    private val scale: Double,
    private val places: Int,
    private val store: BlenderStore,
) {
    @Composable
    operator fun invoke() {
        val label: String = loc("最低吸入")
        // Displayed value is rounded to the configured number of places (half up)
        val value: Double = Math.round(unit.display(problem.boosterMinSuction) * scale) / scale
        val symbol: String = unit.symbol
        val range: ClosedFloatingPointRange<Double> = shownPressureRange(unit, scale, InputRange.gaugePressure)
        // The unit is a cache key because the callback captures it; if the unit changed and
        // the callback were kept, new input would be converted with the old unit.
        val setValue = remember(store, unit) { { d: Double -> setMinSuction(store, unit, d) } }
        NumberRow(label, value, symbol, places, range, onValueChange = setValue)
    }

    /**
     * The value arrives in the display unit and is converted to bar before being stored, so the
     * problem always holds bar regardless of what the user sees.
     */
    private fun setMinSuction(store: BlenderStore, unit: PressureUnit, d: Double) {
        store.editProblem {
            this.boosterMinSuction = unit.toBar(d)
        }
    }
}
