/*
 * Edits the manufacturer's full-cylinder buoyancy in kilograms, using the same display, conversion
 * and copy-then-assign path as the empty-buoyancy row. It shares the InputRange.buoyancy bounds
 * with that row.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.WeightUnit
import com.rendavan.divekit.diveJson
import kotlinx.serialization.encodeToString

/** 浮力（满瓶，kg 存储） */
internal class SpecEditorBuoyancyFullRow(
    private val unit: WeightUnit,
    private val specState: MutableState<CylinderSpec>
) {

    @Composable
    operator fun invoke() {
        // Null buoyancyFull displays as 0.0. Assigning the fresh copy to specState is the only
        // write that reaches the shared state.
        QuantityRow(loc("浮力（满瓶）"),
            specState.value.buoyancyFull ?: 0.0, unit.symbol,
            { unit.display(it) }, { unit.toKilograms(it) }, 2, InputRange.buoyancy) { v ->
                val m = diveJson.decodeFromString<CylinderSpec>(diveJson.encodeToString(specState.value)); m.buoyancyFull = v; specState.value = m
            }
    }
}
