/*
 * Validates a top-up request, hands the mixing to GasBlender under the chosen gas model and
 * temperature, and packages the blend with the pressure added and its MOD.
 */
package com.rendavan.divekit

/**
 * Blend-topping with an existing gas: how much of a top-up mix to add to raise a partial tank.
 */
object TopUpCalculator {
    /**
     * Fill a tank containing [start] at [startPressure] up to [finalPressure] using [topGas],
     * under [model] at [temperatureC]. [maxPPO2] is the O2 ceiling for the resulting MOD. Returns
     * null when inputs are invalid or the final pressure doesn't exceed the starting pressure.
     */
    fun compute(
        start: Gas,
        startPressure: Double,
        topGas: Gas,
        finalPressure: Double,
        model: GasModel = GasModel.ideal,
        temperatureC: Double = 20.0,
        maxPPO2: Double = 1.4,
        env: DiveEnvironment = DiveEnvironment(),
    ): TopUpResult? {
        // The final pressure must exceed the start by more than 0.01, so going from 100 to 100.005
        // returns null; a start pressure of zero is allowed.
        val validInputs = start.isValid && topGas.isValid && startPressure >= 0.0 &&
            finalPressure > startPressure + 0.01
        if (!validInputs) return null

        val blender = GasBlender(model, temperatureC)
        val result = blender.topUp(start, startPressure, topGas, finalPressure)
        // added is a plain pressure difference, e.g. 50 to 200 gives 150, independent of the gas
        // model; mod is taken from the resulting mix.
        return TopUpResult(mix = result, added = finalPressure - startPressure, mod = result.mod(maxPPO2, env))
    }
}
