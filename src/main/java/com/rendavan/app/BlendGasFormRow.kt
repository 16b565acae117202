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
        label = "现有气体",
        gas = problem.startGas,
        pressure = problem.startPressure,
        pressureRange = InputRange.gaugePressure,
        gasDecimals = store.settings.gasDecimals,
        pressureFraction = store.settings.pressureFraction,
        onGasChange = { g -> store.editProblem { startGas = g } },
        onPressureChange = { p -> store.editProblem { startPressure = p } },
    )
}
