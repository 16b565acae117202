/*
 * Binds a pressure held in state to a pressure input row, passing the app settings along and
 * writing each entered value back unchanged.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The "压力" input row. */
@Composable
internal fun PressureField(
    app: AppSettings,
    pressureState: MutableState<Double>,
) {
    val pressure = pressureState.value
    // Keyless remember: the callback stays bound to the first pressureState object across
    // recompositions.
    val onPressureChange = remember {
        { v: Double -> pressureState.value = v }
    }
    PressureRow(
        app = app,
        label = loc("压力"),
        pressure = pressure,
        onChange = onPressureChange,
    )
}
