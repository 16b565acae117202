/*
 * Converts between a cylinder's gauge pressure and real-gas surface litres per litre of water
 * volume, using molar densities from a GERG-2008 GasBlender. litersPerLiter takes the fill density
 * minus the density at one atmosphere and scales it by R·T over one atmosphere; gauge reverses
 * this by building a target density and asking the blender for the matching absolute pressure.
 * Both get their blender from blender, which clamps the temperature. One synchronized map caches
 * both conversion results and empty-cylinder densities.
 */
package com.rendavan.divekit

import kotlin.math.max

/**
 * **Real gas** volume in a cylinder.
 *
 * Converts between a gauge reading and surface litres per litre of water volume using the
 * molar densities [GasBlender] computes with [GasModel.gerg2008]. The molar density of the
 * cylinder at ambient pressure is cached per gas and temperature, and conversion results are
 * cached per gas, gauge and temperature.
 */
object RealGasVolume {

    /** One cache key per gas per input. */
    private data class Key(val o2: Double, val he: Double, val value: Double, val t: Double)

    /**
     * Conversion results and empty densities share this map. Empty densities use value -1.0, and
     * only gauges above 0 are stored, so the two kinds of key never collide.
     */
    private val cache = HashMap<Key, Double>()
    private val lock = Any()

    private fun get(k: Key): Double? = synchronized(lock) { cache[k] }

    private fun set(k: Key, v: Double) = synchronized(lock) {
        // When the map passes 4096 entries it is emptied in one go rather than trimmed, which
        // keeps memory bounded at the cost of recomputing.
        if (cache.size > 4096) cache.clear()
        cache[k] = v
    }

    /** Default standard temperature for volume conversions, 20 °C. */
    const val defaultTemperatureC = 20.0

    /**
     * Surface litres per litre of water volume at the given gauge reading:
     * `litersPerLiter × waterVolume` is the real gas analogue of `gauge × waterVolume`.
     *
     * Non-positive gauges fall back to the ideal-gas ratio, non-finite gauges give 0, and the
     * temperature is clamped into the ambient input range.
     */
    fun litersPerLiter(
        gas: Gas,
        gauge: Double,
        temperatureC: Double = defaultTemperatureC
    ): Double {
        // Non-finite or non-positive gauge: short-circuit before any density work.
        if (gauge <= 0.0 || gauge.isInfinite() || gauge.isNaN())
            // Ideal-gas fallback: gauge 0 gives 0, gauge -10.1325 gives -10, and NaN or ±∞ gives
            // 0.
            return if (gauge.isInfinite() || gauge.isNaN()) 0.0 else gauge / UnitConstants.atm

        // The key holds the raw temperature, before clamping, so two temperatures that clamp to
        // the same value are cached separately.
        val k = Key(gas.o2, gas.he, gauge, temperatureC)
        get(k)?.let { return it }

        val b = blender(temperatureC)
        val emptyDensity = emptyDensity(gas, b)
        // Adding one atmosphere turns the gauge reading into the absolute pressure the density
        // model expects.
        val fillDensity = b.molarDensity(gas, gauge + UnitConstants.atm)
        // mol/L × R × T / atm = L_gas/L_water, floored at 0.
        val result = max(0.0, fillDensity - emptyDensity) *
            GasBlender.R * b.kelvin / UnitConstants.atm
        set(k, result)
        return result
    }

    /** Inverse: real gas surface litres (L_gas per L_water) → gauge reading. */
    fun gauge(
        gas: Gas,
        litersPerLiter: Double,
        temperatureC: Double = defaultTemperatureC
    ): Double {
        // Mirrors the fallback in litersPerLiter: non-positive input maps back through ×1.01325,
        // and non-finite input gives 0.
        if (litersPerLiter <= 0.0 || litersPerLiter.isInfinite() || litersPerLiter.isNaN()) {
            return if (litersPerLiter.isInfinite() || litersPerLiter.isNaN()) 0.0
            else litersPerLiter * UnitConstants.atm
        }
        val b = blender(temperatureC)
        // Solves litersPerLiter's formula for density: the gas that was added, divided by R·T over
        // one atmosphere, plus the density of the empty cylinder.
        val targetDensity = litersPerLiter * UnitConstants.atm /
            (b.kelvin * GasBlender.R) + emptyDensity(gas, b)
        // Subtracting one atmosphere turns the absolute pressure back into a gauge reading; this
        // inverse result is not cached.
        return b.absolutePressure(gas, targetDensity) - UnitConstants.atm
    }

    /** GERG-2008 blender for the given temperature, clamped into the ambient range. */
    internal fun blender(temperatureC: Double): GasBlender {
        val temp = InputRange.clamp(temperatureC, InputRange.ambientC)
        return GasBlender(model = GasModel.gerg2008, temperatureC = temp)
    }

    /** Molar density of the gas at ambient pressure, cached per gas and temperature. */
    private fun emptyDensity(gas: Gas, b: GasBlender): Double {
        // Keyed by the blender's clamped temperature, unlike conversion keys, with -1.0 marking
        // the empty-cylinder entry.
        val k = Key(gas.o2, gas.he, -1.0, b.temperatureC)
        get(k)?.let { return it }
        val density = b.molarDensity(gas, UnitConstants.atm)
        set(k, density)
        return density
    }
}
