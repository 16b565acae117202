/*
 * Edits the cylinder's empty weight, which is stored in kilograms. The row shows it in the chosen
 * WeightUnit, converts typed entries back with toKilograms, and writes each accepted value into a
 * cloned spec.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.WeightUnit
import com.rendavan.divekit.diveJson
import kotlinx.serialization.encodeToString

/** 空瓶重量（kg 存储） */
internal class SpecEditorEmptyWeightRow(
    private val unit: WeightUnit,
    private val specState: MutableState<CylinderSpec>
) {

    @Composable
    operator fun invoke() {
        // A spec with no empty weight yet is shown as 0.0 instead of blank.
        QuantityRow(loc("空瓶重量"),
            specState.value.emptyWeight ?: 0.0, unit.symbol,
            { unit.display(it) }, { unit.toKilograms(it) }, 2, InputRange.emptyWeight) { v ->
                val m = diveJson.decodeFromString<CylinderSpec>(diveJson.encodeToString(specState.value)); m.emptyWeight = v; specState.value = m
            }
    }
}
