/*
 * Wraps a library Tank and precomputes its thermal model, size text, material and id key. make()
 * resolves a tank id against the LibraryStore.
 */
package com.rendavan.app

import com.rendavan.divekit.CoolingMode
import com.rendavan.divekit.Tank
import com.rendavan.divekit.TankMaterial
import com.rendavan.divekit.ThermalTank
import com.rendavan.divekit.format

/**
 * 混气气瓶：热特性、容量文案、材质与校准键全部从库条目预构建。
 */
class BlendCylinder(t: Tank) {
    val thermal: ThermalTank = ThermalTank.make(t)
    /**
     * A doubles set with 12 L per tank reads "2 × 12 L"; a single tank reads "12 L".
     */
    val sizeText: String = if (t.doubles) format("2 × %g L", t.waterVolume)
    else format("%g L", t.waterVolume)
    val tank: Tank = t
    val material: TankMaterial = t.material
    val key: String = t.id

    /**
     * Calibration is stored per tank and cooling mode, joined as id|modeName.
     */
    fun calibrationKey(c: CoolingMode): String = "$key|${c.name}"

    companion object {
        /**
         * Returns null when no library tank has the given id.
         */
        fun make(tankID: String?, library: LibraryStore): BlendCylinder? =
            library.tanks.find { it.id == tankID }?.let { tank -> BlendCylinder(tank) }
    }
}
