/*
 * Edits the manufacturer's empty-cylinder buoyancy, kept in kilograms. It is displayed in the
 * chosen WeightUnit and converted back through toKilograms; each accepted value replaces the spec
 * with an edited copy.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.WeightUnit
import com.rendavan.divekit.diveJson
import kotlinx.serialization.encodeToString

/** 浮力（空瓶，kg 存储） */
internal class SpecEditorBuoyancyEmptyRow(
    private val unit: WeightUnit,
    private val specState: MutableState<CylinderSpec>
) {

    @Composable
    operator fun invoke() {
        // A missing value shows as 0.0, and only the JSON-made copy is mutated, never the spec
        // currently held by the state.
        QuantityRow(loc("浮力（空瓶）"),
            specState.value.buoyancyEmpty ?: 0.0, unit.symbol,
            { unit.display(it) }, { unit.toKilograms(it) }, 2, InputRange.buoyancy) { v ->
                val m = diveJson.decodeFromString<CylinderSpec>(diveJson.encodeToString(specState.value)); m.buoyancyEmpty = v; specState.value = m
            }
    }
}
