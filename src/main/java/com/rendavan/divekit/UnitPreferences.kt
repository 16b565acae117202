/*
 * Holds the user's six unit choices as a mutable, serializable value and turns internal metric
 * quantities into display strings. Each formatter passes the metric number to the matching unit
 * enum, or to `format` with that unit's display value and symbol. The `volume` setter keeps tank
 * volume and gas volume in step, and `preset` compares the whole value against fresh metric and
 * imperial instances.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/**
 * The user's unit choices. Values are held internally in metric (meters, bar,
 * liters, kilograms, Celsius) and converted at the output boundary.
 *
 * [rmv] is the unit for breathing rate and gas amounts; [volume] sets it
 * together with [tankVolume].
 */
@Serializable
data class UnitPreferences(
    var depth: DepthUnit = DepthUnit.meters,
    var pressure: PressureUnit = PressureUnit.bar,
    var tankVolume: VolumeUnit = VolumeUnit.liters,
    var rmv: GasVolumeUnit = GasVolumeUnit.liters,
    var temperature: TemperatureUnit = TemperatureUnit.celsius,
    var weight: WeightUnit = WeightUnit.kilograms,
) {
    /**
     * The volume unit. Reads [tankVolume]; setting it also moves [rmv] in kind:
     * liters to liters, cubic feet to cubic feet.
     */
    var volume: VolumeUnit
        get() = tankVolume
        set(v) {
            tankVolume = v
            // Any volume unit other than liters maps to cubic feet, so `rmv` only ever takes one
            // of these two values here.
            rmv = if (v == VolumeUnit.liters) GasVolumeUnit.liters else GasVolumeUnit.cubicFeet
        }

    // MARK: Presets

    /** The matching preset, or [UnitPreset.custom] when the fields match neither. */
    val preset: UnitPreset
        get() = when (this) {
            // The data-class equality compares only the six constructor fields, so a value matches
            // a preset only when all six agree.
            metric -> UnitPreset.metric
            imperial -> UnitPreset.imperial
            else -> UnitPreset.custom
        }

    /**
     * Each preset getter builds a new instance on every read, so mutating a returned value through
     * its `var` fields never changes what later reads return.
     */
    companion object {
        val metric: UnitPreferences get() = UnitPreferences()
        val imperial: UnitPreferences
            get() = UnitPreferences(
                depth = DepthUnit.feet,
                pressure = PressureUnit.psi,
                tankVolume = VolumeUnit.cubicFeet,
                rmv = GasVolumeUnit.cubicFeet,
                temperature = TemperatureUnit.fahrenheit,
                weight = WeightUnit.pounds,
            )

        fun of(preset: UnitPreset): UnitPreferences =
            when (preset) {
                // Every preset other than imperial, including custom, yields metric.
                UnitPreset.imperial -> imperial.copy()
                else -> metric.copy()
            }
    }

    /**
     * A copy with [rmv] reconciled to [tankVolume], following the [volume]
     * setter's rule. No-op when the two already agree.
     */
    fun unifyingVolume(): UnitPreferences =
        copy().also { it.volume = tankVolume }

    // True when pressure, depth, gas volume, tank volume or temperature differ;
    // weight is not compared.
    fun sharedUnitsDiffer(other: UnitPreferences): Boolean =
        pressure != other.pressure || depth != other.depth || rmv != other.rmv ||
            tankVolume != other.tankVolume || temperature != other.temperature

    // MARK: Formatting boundary

    fun formatPressure(bar: Double): String = pressure.format(bar)

    /** One-decimal pressure with its symbol ("%.1f %@"). */
    fun p1(bar: Double): String = format("%.1f %@", pressure.display(bar), pressure.symbol)

    /** One-decimal pressure, bare number (no symbol). */
    fun p1n(bar: Double): String = format("%.1f", pressure.display(bar))

    /** Signed one-decimal pressure with its symbol ("%+.1f %@"). */
    fun p1d(bar: Double): String = format("%+.1f %@", pressure.display(bar), pressure.symbol)

    fun formatDepth(m: Double): String = depth.format(m)

    fun formatGasVolume(l: Double): String = rmv.format(l)

    /**
     * A gas amount in the user's gas-volume unit, without a unit label. Liters
     * read whole; cubic feet keep one decimal.
     */
    fun gasAmount(l: Double): String =
        if (rmv == GasVolumeUnit.liters) format("%.0f", l)
        else format("%.1f", rmv.display(l))

    /**
     * The breathing rate in the user's gas-volume unit per minute, labelled:
     * whole liters as `L/min`, or two decimals as `cu ft/min`.
     */
    fun formatRMV(lpm: Double): String =
        if (rmv == GasVolumeUnit.liters) format("%.0f L/min", lpm)
        else format("%.2f cu ft/min", rmv.display(lpm))

    fun formatTankVolume(t: Tank): String {
        // In cubic feet a tank with a rated cu ft figure prints that figure;
        // an approximate liter volume gets a ≈ marker, and doubles a 2× prefix.
        val ratedCubicFeet = t.ratedCubicFeet
        // A cubic-feet user with no rated figure falls through to the tank-volume unit's own
        // conversion, using water volume and working pressure.
        var s = if (tankVolume == VolumeUnit.cubicFeet && ratedCubicFeet != null)
            format("%g cu ft", ratedCubicFeet)
        else
            tankVolume.format(t.waterVolume, t.workingPressure)
        // The approximate marker goes on before the doubles prefix, so an approximate doubled tank
        // in liters reads "2×≈…".
        if (t.volumeIsApproximate && tankVolume == VolumeUnit.liters) s = "≈$s"
        return if (t.doubles) "2×$s" else s
    }

    fun formatWeight(kg: Double): String = format("%.1f %@", weight.display(kg), weight.symbol)

    /**
     * Temperatures print as whole degrees.
     */
    fun formatTemperature(c: Double): String = format("%.0f %@", temperature.display(c), temperature.symbol)

    /** Signed display for buoyancy: "+2.00 kg" / "−7.50 lb". */
    fun formatBuoyancy(kg: Double): String {
        val v = weight.display(kg)
        // Zero counts as positive and gets "+". The negative sign is a typographic minus rather
        // than a hyphen.
        val sign = if (v >= 0) "+" else "−"
        // The absolute value keeps the number from carrying its own sign, so -7.5 prints as
        // "−7.50" and never as "−-7.50".
        return sign + format("%.2f %@", kotlin.math.abs(v), weight.symbol)
    }
}
