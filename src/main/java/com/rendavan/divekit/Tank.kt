/*
 * Holds one library cylinder: its gas mix in percent, its catalog cylinder data, buoyancy figures
 * and last fill pressure. Catalog data arrives through apply, either on an existing tank or
 * through fromSpec, which builds a placeholder and then applies the first match. estimateBuoyancy
 * replaces the buoyancy figures with formula results, and recordFill stores a fill rounded to one
 * decimal. The derived properties scale per-cylinder values by count for doubles and feed the
 * real-gas volume and pressure conversions, labels and picker ordering.
 */
package com.rendavan.divekit

import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.Serializable

/**
 * A cylinder in the user's tank library.
 *
 * Gas content is stored in percent (O₂, He).
 */
@Serializable
data class Tank(
    override var id: String = newId(),
    /** The user's name for the tank, e.g. "Steel 12 front". */
    var name: String,
    /** Oxygen percent, 0–100. */
    var o2: Double,
    /** Helium percent, 0–100. */
    var he: Double = 0.0,
    /** Cylinder spec display name; empty if custom. */
    var spec: String = "",
    /** Water volume of one cylinder, liters. */
    var waterVolume: Double,
    var workingPressure: Double,
    var volumeIsApproximate: Boolean = false,
    var material: TankMaterial = TankMaterial.steel,
    /** Empty weight (0 = unknown). */
    var emptyWeight: Double = 0.0,
    /** Buoyancy when empty. */
    var buoyancyEmpty: Double? = null,
    /** Buoyancy when full. */
    var buoyancyFull: Double? = null,
    /** True when the values came from the estimation formula, not a manufacturer. */
    var buoyancyEstimated: Boolean = true,
    var doubles: Boolean = false,
    /** Catalog's manufacturer-rated cubic-foot figure, null if unknown. */
    var ratedCubicFeet: Double? = null,
    /** True only when the manufacturer's buoyancy spec includes the tank valve. */
    var buoyancyIncludesValve: Boolean = false,
    var colorOverride: TankColor? = null,
    /** The most recent pressure this cylinder was recorded filled to. */
    var filledPressure: Double? = null,
    /** When this tank was last edited. */
    var modifiedAt: Long = nowMillis(),
) : Identifiable {
    /** Apply a catalog match to this tank's cylinder data. */
    fun apply(m: SpecMatch) {
        // Overwrites every cylinder field from the match but leaves name, mix, colorOverride,
        // filledPressure, id and modifiedAt untouched.
        val c = m.spec
        spec = c.displayName
        waterVolume = c.waterVolume
        workingPressure = c.workingPressure
        volumeIsApproximate = m.isApproximate
        material = c.material
        // A catalog entry without a weight becomes 0, which this class treats as unknown.
        emptyWeight = c.emptyWeight ?: 0.0
        doubles = m.doubles
        ratedCubicFeet = c.ratedCubicFeet
        // The valve flag survives only when the spec carries manufacturer buoyancy.
        buoyancyIncludesValve = c.hasManufacturerBuoyancy && c.buoyancyIncludesValve
        val b = c.buoyancy
        if (b != null) {
            buoyancyEmpty = b.empty
            buoyancyFull = b.full
            buoyancyEstimated = b.estimated
        } else {
            // With no catalog buoyancy, stale figures are cleared rather than kept from the
            // previous spec.
            buoyancyEmpty = null
            buoyancyFull = null
            buoyancyEstimated = true
        }
    }

    /** (Re)compute the estimated buoyancy figures from the current data. */
    fun estimateBuoyancy() {
        // Formula figures never include the valve, so the flag is reset on both paths.
        buoyancyIncludesValve = false
        // Without a positive empty weight there is no estimate to make, so both figures become
        // null.
        if (emptyWeight > 0) {
            val (empty, full) =
                Buoyancy.estimate(emptyWeight, waterVolume, workingPressure, material)
            buoyancyEmpty = empty
            buoyancyFull = full
            buoyancyEstimated = true
        } else {
            buoyancyEmpty = null
            buoyancyFull = null
            buoyancyEstimated = true
        }
    }

    /** Record that this cylinder was just filled with this gas, to this pressure. */
    fun recordFill(gas: Gas, pressure: Double, date: Long = nowMillis()) {
        // Gas holds fractions, so multiplying by 1000, rounding and dividing by 10 gives percent
        // to one decimal, e.g. 0.32 becomes 32.0.
        o2 = (gas.o2 * 1000).rounded() / 10.0
        he = (gas.he * 1000).rounded() / 10.0
        filledPressure = (pressure * 10).rounded() / 10.0
        modifiedAt = date
    }

    // ── Doubles ────────────────────────────────────────────────────────
    val count: Double get() = if (doubles) 2.0 else 1.0
    val totalWaterVolume: Double get() = waterVolume * count
    val totalEmptyWeight: Double get() = emptyWeight * count
    /**
     * Unknown buoyancy stays null instead of becoming zero.
     */
    val totalBuoyancyEmpty: Double? get() = buoyancyEmpty?.times(count)
    val totalBuoyancyFull: Double? get() = buoyancyFull?.times(count)

    // ── Gas ────────────────────────────────────────────────────────────
    val gas: Gas get() = Gas.percent(o2, he)
    val gasClass: GasClass get() = GasClass.of(gas)
    val color: TankColor get() = TankColor.of(gas)
    fun mod(maxPPO2: Double, env: DiveEnvironment = DiveEnvironment()): Double =
        gas.mod(maxPPO2, env)

    // ── Capacity (real gas) ────────────────────────────────────────────
    fun gasVolume(atPressure: Double, temperatureC: Double = RealGasVolume.defaultTemperatureC): Double =
        totalWaterVolume * RealGasVolume.litersPerLiter(gas, atPressure, temperatureC)

    /**
     * The 0.001 floor avoids dividing by zero when the volume is still 0.0, as on a tank built
     * before apply runs.
     */
    fun pressure(forGasVolume: Double, temperatureC: Double = RealGasVolume.defaultTemperatureC): Double =
        RealGasVolume.gauge(
            gas,
            forGasVolume / max(totalWaterVolume, 0.001),
            temperatureC,
        )

    // ── Naming ────────────────────────────────────────────────────────
    val gasLabel: String get() = gas.description
    /**
     * Only spaces are trimmed, so a name of tabs alone still counts as a note.
     */
    val hasNote: Boolean get() = name.trim { it == ' ' }.isNotEmpty()

    /** The note if there is one, else the computed description. */
    val noteOrDescription: String
        get() {
            if (hasNote) return name
            return buildString {
                // Doubles get a "2×" prefix before the per-cylinder volume and gas badge.
                append(if (doubles) "2×" else "")
                append("${format("%gL", waterVolume)} ${gas.badge}")
            }
        }

    val planGasLabel: String get() = gas.planLabel

    /** A copy with its mix changed; a null argument keeps the current value. */
    fun withMix(o2: Double? = null, he: Double? = null): Tank {
        // The copy keeps the same id, because copy() does not call newId() again.
        val copy = copy()
        if (o2 != null) copy.o2 = min(max(o2, 0.0), 100.0)
        // Helium is clamped even when he is null, so raising O₂ can trim existing helium: O₂ 80
        // with He 30 leaves He at 20.
        copy.he = min(max(he ?: copy.he, 0.0), 100 - copy.o2)
        return copy
    }

    companion object {
        /** Ordering for the picker menus: by gas first, then by name. */
        val pickerComparator = Comparator<Tank> { a, b ->
            when {
                // Ties are detected by asking pickerOrder in both directions; when neither tank
                // comes first, they compare as equal.
                pickerOrder(a, b) -> -1
                pickerOrder(b, a) -> 1
                else -> 0
            }
        }

        /** Build a tank from a catalog spec string; null when nothing matches. */
        fun fromSpec(
            name: String,
            o2: Double,
            he: Double = 0.0,
            spec: String,
            table: List<CylinderSpec> = CylinderSpec.builtIn,
        ): Tank? {
            // Only the first catalog match is used, and any later ones are ignored.
            val m = CylinderSpecParser.matches(spec, table).firstOrNull() ?: return null
            // The zero volume and pressure are placeholders that apply overwrites on the next
            // line.
            val tank = Tank(
                name = name, o2 = o2, he = he,
                waterVolume = 0.0, workingPressure = 0.0,
            )
            tank.apply(m)
            return tank
        }

        /**
         * Tanks with different gases are ordered by Gas.blendOrder, and tanks with the same gas by
         * a localized comparison of their names.
         */
        fun pickerOrder(a: Tank, b: Tank): Boolean =
            if (a.gas != b.gas) Gas.blendOrder(a.gas, b.gas)
            else localizedStandardCompare(a.name, b.name) < 0
    }
}
