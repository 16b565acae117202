/*
 * Estimates a tank's seawater buoyancy when empty and when filled, from its dry weight, internal
 * volume, working pressure and material density. A positive result means the tank floats by that
 * many kg.
 */
package com.rendavan.divekit

/**
 * Not a service: a pure function of its inputs. Seawater buoyancy + weight + gas mass.
 * neutralTopLit = neutralFinal minus the mass of the gas at working pressure.
 */
object Buoyancy {
    /** Seawater density (kg/L). */
    const val seaWaterDensity = 1.025
    /** Mass of the gas in a tank (kg per L·bar). */
    const val gasMassPerLiterBar = 0.001225

    /**
     * @return Pair(neutralFinal, neutralTopLit)
     *  - emptyWeight: dry weight (kg)
     *  - waterVolume: water volume (L)
     *  - workingPressure: working pressure (bar)
     *  - material: tank material (provides its density)
     */
    fun estimate(emptyWeight: Double, waterVolume: Double, workingPressure: Double, material: TankMaterial): Pair<Double, Double> {
        // Dry weight divided by material density gives the shell's own displaced volume: 14 kg at
        // density 2.7 gives about 5.19 L.
        val shellVolume = emptyWeight / material.density                              // volume of the tank material
        val neutralFinal = (shellVolume + waterVolume) * seaWaterDensity - emptyWeight // empty tank
        // Gas mass scales with volume times pressure. For example, 12 L at 232 bar adds about 3.41
        // kg, which lowers buoyancy.
        val neutralTopLit = neutralFinal - waterVolume * workingPressure * gasMassPerLiterBar  // filled to working pressure
        return Pair(neutralFinal, neutralTopLit)  // unrounded
    }
}
