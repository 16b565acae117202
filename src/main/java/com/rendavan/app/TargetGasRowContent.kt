/*
 * Shows the blend target as an editable gas-and-pressure row. Edits are written back through
 * store.editProblem, the pressure input is limited to InputRange.fillPressure, and decimals and
 * pressure fraction come from store settings.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.Gas
import com.rendavan.divekit.InputRange

// MARK: - 根：目标气体

@Composable
internal fun TargetGasRowContent(
    problem: BlendProblem,
    store: BlenderStore,
) {
    // Both callbacks are remembered per store, so recompositions reuse the same lambda instances
    // until store changes.
    BlendGasRow(
        title = "目标气体",
        gas = problem.targetGas,
        bar = problem.targetPressure,
        range = InputRange.fillPressure,
        compact = store.settings.gasDecimals,
        precision = store.settings.pressureFraction,
        onGas = remember(store) { { g: Gas -> store.editProblem { targetGas = g } } },
        onPressure = remember(store) { { p: Double -> store.editProblem { targetPressure = p } } },
    )
}
