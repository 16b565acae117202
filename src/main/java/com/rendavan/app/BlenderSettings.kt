/*
 * Holds the user's blending settings, serialized with kotlinx.serialization, and turns them into a
 * BlendSolver and rounded solver inputs. roundingInputs takes a BlendProblem, snaps its gases,
 * pressures and booster limits to the whole or one-decimal step the display uses, and returns the
 * adjusted copy.
 */
package com.rendavan.app

import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.BlendSolver
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.CoolingMode
import com.rendavan.divekit.Gas
import com.rendavan.divekit.GasModel
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.ThermalCalibration
import com.rendavan.divekit.ThermalCalibrationSerializer
import kotlinx.serialization.Serializable

/** User-chosen blending math and precision display. */
@Serializable
data class BlenderSettings(
    val model: GasModel = GasModel.gerg2008,
    val ambientC: Double = 20.0,
    val liveCooling: CoolingMode = CoolingMode.air,
    val thermalCalibration: Map<String, @Serializable(with = ThermalCalibrationSerializer::class) ThermalCalibration> = emptyMap(),
    /** Show/round gas inputs to one decimal place. */
    val gasDecimals: Boolean = false,
    /** Show/round pressures to one decimal. */
    val pressureDecimals: Boolean = false,
    /** ppO2 used for MOD (1.4 default). */
    val modPPO2: Double = 1.4,
) {
    /** Decimal places for pressure display. */
    val pressureFraction: Int get() = if (pressureDecimals) 1 else 0

    /** The solver, built from this model and ambient temperature. */
    val solver: BlendSolver get() = BlendSolver(model, ambientC)

    /** Round every input to the enabled display resolution so a value
     *  that is displayed is exactly what is solved. Start/target gas is
     *  rebuilt from rounded percentages through InputRange.gas. */
    fun roundingInputs(problem: BlendProblem): BlendProblem {
        val result = problem.copy()
        // A step of 10.0 scales by ten before rounding, which gives one decimal place; a step of
        // 1.0 rounds to whole numbers.
        val gasStep = if (gasDecimals) 10.0 else 1.0
        val pressureStep = if (pressureDecimals) 10.0 else 1.0
        // Math.round rounds half up on value*step, so 32.46 with step 10 becomes round(324.6)=325,
        // then 32.5; with step 1 it becomes 32.
        fun roundToStep(value: Double, step: Double): Double =
            Math.round(value * step) / step
        fun roundGas(g: Gas): Gas {
            // Gas holds fractions, so o2 and he are scaled to percent before rounding: 0.3246
            // becomes 32.46, then 32.5 or 32. The pair from InputRange.gas then feeds Gas.trimix.
            val (o2, he) = InputRange.gas(
                roundToStep(g.o2 * 100, gasStep),
                roundToStep(g.he * 100, gasStep),
            )
            return Gas.trimix(o2, he)
        }
        result.startGas = roundGas(result.startGas)
        result.targetGas = roundGas(result.targetGas)
        result.startPressure = roundToStep(result.startPressure, pressureStep)
        result.targetPressure = roundToStep(result.targetPressure, pressureStep)
        result.boosterMaxOutput = roundToStep(result.boosterMaxOutput, pressureStep)
        result.boosterMinSuction = roundToStep(result.boosterMinSuction, pressureStep)
        // Cylinder supplies are kept exactly as given. Other supplies have o2 and he rounded as
        // stored, without percent scaling, and their pressure rounded too.
        result.supplies = result.supplies.map { s ->
            if (s.kind == BlendSupply.Kind.cylinder) s
            else {
                val (o2, he) = InputRange.gas(roundToStep(s.o2, gasStep), roundToStep(s.he, gasStep))
                s.copy(
                    o2 = o2,
                    he = he,
                    pressure = roundToStep(s.pressure, pressureStep),
                )
            }
        }
        return result
    }
}
