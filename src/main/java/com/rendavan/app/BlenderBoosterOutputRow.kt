/*
 * Edits the booster's maximum output, stored in bar and shown rounded through k. Its allowed range
 * is the fill-pressure input range passed through shownPressureRange. Each edit is
 * converted by unit.toBar and applied through store.editProblem.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PressureUnit

internal class BlenderBoosterOutputRow(private val unit: PressureUnit, private val problem: BlendProblem, private val k: Double, private val pf: Int, private val store: BlenderStore) {
    @Composable
    operator fun invoke() {
        NumberRow(label = loc("最高输出"), value = Math.round(unit.display(problem.boosterMaxOutput) * k) / k, unit = unit.symbol, decimals = pf, range = shownPressureRange(unit, k, InputRange.fillPressure), onValueChange = { value -> store.editProblem { boosterMaxOutput = unit.toBar(value) } })
    }
}
