/*
 * Renders the booster minimum-suction pressure as an editable number row, run as a composable
 * lambda that receives the composer and a change bitmask. The value is read from the blend problem
 * and passed through the unit's display conversion, then rounded for showing. Edits go the other
 * way: the entered value is converted with toBar and written into the problem through the store.
 * The edit callback is cached in the composition and rebuilt only when the store instance or the
 * unit changes.
 */
package com.rendavan.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C746@39946L61,746@39819L188:GasBlender.kt#cbr536")
        // The body runs unless the low two bits of changed equal 2 and the composer is skipping;
        // in that case skipToGroupEnd keeps the previous output.
        if (((changed and 0x3) != 2) || (!composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    575421294,
                    changed,
                    0xFFFFFFFF.toInt(),
                    "com.rendavan.app.BlenderSettingsView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GasBlender.kt:746)"
                )
            }
            val label: String = loc("最低吸入")
            // Displayed value is rounded to the configured number of places (half up)
            val value: Double = Math.round(unit.display(problem.boosterMinSuction) * scale) / scale
            val symbol: String = unit.symbol
            val range: ClosedFloatingPointRange<Double> = shownRange(unit, scale, InputRange.gaugePressure)
            composer.startReplaceGroup(993888947)
            sourceInformation(composer, "CC(remember):GasBlender.kt#9igjgp")
            // The unit is a cache key because the callback captures it; if the unit changed and
            // the callback were kept, new input would be converted with the old unit.
            val invalid = composer.changedInstance(this.store) or composer.changed(this.unit)
            val store = this.store
            val unit = this.unit
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = { d: Double -> setMinSuction(store, unit, d) }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val setValue = rememberedValue as (Double) -> Unit
            composer.endReplaceGroup()
            NumberRow(label, value, symbol, places, range, null, setValue, composer, 0, 32)
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        composer.skipToGroupEnd()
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
