/*
 * Describes a tank for a thermal model: total water volume, wall mass, outer area and cylinder
 * count. From these it derives the inner geometry and the wall heat capacity. The inner geometry
 * treats each cylinder as a 3.5:1 length-to-diameter cylinder holding volume/count. The two make
 * factories build an instance from liters plus optional dimensions, or from a Tank whose spec name
 * selects a CylinderSpec.
 */
package com.rendavan.divekit

import kotlin.math.PI
import kotlin.math.max

/**
 * One cylinder, or a set of identical cylinders, for the thermal model.
 */
data class ThermalTank(
    var volume: Double,        // water L — total of all cylinders
    var wallMass: Double,      // kg — total wall mass of all cylinders
    var material: TankMaterial,
    var area: Double,          // m² outer surface, all cylinders
    var count: Int = 1,        // number of cylinders, at least 1
) {
    init {
        // Keeps count at least 1, so the per-cylinder division in innerDiameter never divides by
        // zero.
        this.count = max(count, 1)
    }

    /**
     * Gives the per-cylinder diameter in metres by solving V = π·d²/4·3.5d for d. For example, 12
     * L in one cylinder gives (4·0.012/(3.5π))^(1/3) ≈ 0.164 m, so innerLength ≈ 0.572 m.
     */
    val innerDiameter: Double
        get() = Math.pow(4 * volume / count / 1000.0 / (PI * 3.5), 1.0 / 3.0)

    val innerLength: Double
        get() = 3.5 * innerDiameter

    val innerArea: Double
        get() {
            val singleD = innerDiameter
            val circumference = PI * singleD
            // This is the side wall plus π·d²/2, which is two flat end disks of π·d²/4 each.
            val singleA = innerLength * circumference + circumference * singleD / 2.0
            return count.toDouble() * singleA
        }

    /** Wall heat capacity: wall mass × material specific heat × 1000. */
    val heatCapacity: Double
        get() = wallMass * specificHeat(material) * 1000.0

    companion object {
        fun specificHeat(m: TankMaterial): Double = when (m) {
            TankMaterial.steel -> 0.49
            TankMaterial.aluminum -> 0.90
            TankMaterial.carbon -> 1.0
        }

        fun make(
            liters: Double,
            count: Int = 1,
            material: TankMaterial,
            emptyWeight: Double? = null,
            diameterMM: Double? = null,
            lengthMM: Double? = null,
        ): ThermalTank {
            val c = max(count, 1)
            val l = max(liters, 0.1)
            val allowance = 1.25

            // Outer area of one cylinder: from its dimensions when known,
            // otherwise from a 3.5:1 cylinder of the enlarged volume.
            val oneA: Double
            if (diameterMM != null && lengthMM != null && diameterMM > 0 && lengthMM > 0) {
                val d = diameterMM / 1000.0
                val len = lengthMM / 1000.0
                val circumference = PI * d
                oneA = len * circumference + circumference * d / 2.0
            } else {
                // Without dimensions, the liters are multiplied by allowance before sizing, so the
                // estimated outer area is larger than a cylinder of the bare volume would give.
                val v = l * allowance / 1000.0
                val bd = Math.pow(4 * v / (PI * 3.5), 1.0 / 3.0)
                val circumference = PI * bd
                oneA = 3.5 * circumference * bd + circumference * bd / 2.0
            }
            val areaTotal = oneA * c

            // A positive emptyWeight is taken as the wall mass of one cylinder. Otherwise the mass
            // is estimated as liters times a per-material factor. Either way it is multiplied by c
            // below.
            val wallMass: Double = if ((emptyWeight ?: 0.0) > 0) {
                emptyWeight!!
            } else {
                val perL = when (material) {
                    TankMaterial.steel -> 1.25
                    TankMaterial.aluminum -> 1.3
                    TankMaterial.carbon -> 0.5
                }
                l * perL
            }
            return ThermalTank(
                volume = l * c,
                wallMass = wallMass * c,
                material = material,
                area = areaTotal,
                count = c,
            )
        }

        fun make(
            tank: Tank,
            specs: List<CylinderSpec> = CylinderSpec.builtIn,
        ): ThermalTank {
            // A spec matches only on an exact displayName. With no match both dimensions are null,
            // so the area falls back to the enlarged-volume estimate. doubles means two cylinders,
            // each of waterVolume.
            val spec = specs.firstOrNull { it.displayName == tank.spec }
            return make(
                liters = tank.waterVolume,
                count = if (tank.doubles) 2 else 1,
                material = tank.material,
                emptyWeight = if (tank.emptyWeight > 0) tank.emptyWeight else null,
                diameterMM = spec?.diameterMM,
                lengthMM = spec?.lengthMM,
            )
        }
    }
}
