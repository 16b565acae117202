/*
 * Two composables for the blender: one edits an outlet-temperature offset held in Celsius, the
 * other starts solving and chooses what to show. The result screen shows the live plan first, then
 * the solved plan, then a problem view, and otherwise a timeout message or a spinner.
 */
package com.rendavan.app

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.rendavan.divekit.TemperatureUnit
import com.rendavan.divekit.ThermalCalibration

@Composable
fun OutletTemperatureRow(
    app: AppSettings,
    valueC: Double,
    onChange: (Double) -> Unit,
) {
    // Values are kept in Celsius deltas; Fahrenheit display only rescales the difference
    val displayScale = if (app.units.temperature == TemperatureUnit.fahrenheit) 1.8 else 1.0
    // Keyed on the scale, so these converters are rebuilt only when the temperature unit changes.
    val toDisplay = remember(displayScale) { { value: Double -> value * displayScale } }
    val fromDisplay = remember(displayScale) { { value: Double -> value / displayScale } }
    val outletRange = ThermalCalibration.outletRange
    QuantityRow(
        title = loc("出气温度 比室温高"),
        valueC = valueC,
        suffix = "+" + app.units.temperature.symbol,
        toDisplay = toDisplay,
        fromDisplay = fromDisplay,
        range = outletRange.lowerBound..outletRange.upperBound,
        onChange = onChange,
    )
}

@Composable
fun BlendResultView(
) {
    val app = LocalApp.current
    val vm = app.blender
    val router = app.router.blenderNav
    // When solveKey changes, the running resolve is cancelled and a new one starts.
    LaunchedEffect(vm.solveKey()) { vm.resolve() }
    val solution = vm.solution()
    val live = vm.live
    // The live base plan wins over the solved plan.
    val plan = live?.basePlan ?: solution?.plan
    if (plan != null) {
        BlendStepsScreen(plan = plan)
    } else if (solution != null) {
        BlendProblemView(solution = solution)
    } else {
        val session = vm.state()
        // A null session falls through to the spinner.
        if (session?.timedOut == true) {
            AppScreen(
                title = loc("方案步骤"),
                onBack = { router.pop() },
            ) {
                Text(loc("求解超时"))
            }
        } else {
            AppScreen(
                title = loc("方案步骤"),
                onBack = { router.pop() },
            ) {
                CircularProgressIndicator()
            }
        }
    }
}
