/*
 * Binds the blend problem's starting gas and pressure to an editable row, with gauge-pressure
 * limits and display precision taken from the store's settings.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.InputRange

@Composable
fun BlendGasFormRow(problem: BlendProblem, store: BlenderStore) {
    BlendGasRow(
        title = "现有气体",
        gas = problem.startGas,
        bar = problem.startPressure,
        range = InputRange.gaugePressure,
        compact = store.settings.gasDecimals,
        precision = store.settings.pressureFraction,
        onGas = { g -> store.editProblem { startGas = g } },
        onPressure = { p -> store.editProblem { startPressure = p } },
    )
}
