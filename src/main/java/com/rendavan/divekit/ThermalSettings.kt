/*
 * Holds serializable tank thermal-model coefficients and derives a per-material time constant
 * scaled by tank volume.
 */
package com.rendavan.divekit

import kotlin.math.max
import kotlin.math.pow
import kotlinx.serialization.Serializable

/**
 * Coefficients of the tank thermal model.
 * heatPerBar: heat gained per bar of pressure.
 * tau*: per-material thermal time constants.
 */
@Serializable
data class ThermalSettings(
    var heatPerBar: Double = 0.25,
    var tauSteel: Double = 25.0,
    var tauAluminum: Double = 15.0,
    var tauCarbon: Double = 40.0,
) {
    /**
     * Scales the material's base constant by the cube root of volume divided by 10, with volume
     * floored at 0.5; for example, steel at volume 80 gives 25 × 8^(1/3) = 50.
     */
    fun tau(m: TankMaterial, volume: Double): Double {
        val base = when (m) {
            TankMaterial.steel -> tauSteel
            TankMaterial.aluminum -> tauAluminum
            TankMaterial.carbon -> tauCarbon
        }
        // larger volume ⇒ slower equilibration
        return base * (max(volume, 0.5) / 10.0).pow(1.0 / 3.0)
    }
}
