/*
 * Sorts gases into four display classes and gives each one a default tank colour. The order of the
 * checks in `of` decides which class wins when several could apply.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

/** How a gas is displayed/colored in plans.
 *  Serialized by its case name. */
@Serializable
enum class GasClass {
    trimix, nitrox, air, oxygen;

    val defaultColor: TankColor
        get() = when (this) {
            trimix -> TankColor.purple
            nitrox -> TankColor.yellow
            oxygen -> TankColor.green
            air -> TankColor.grey
        }

    companion object {
        /**
         * Helium is tested first, so any helium mix is trimix. Oxygen starts at 0.995, and air is
         * O₂ strictly between 0.205 and 0.215. Everything else is nitrox.
         */
        fun of(gas: Gas): GasClass {
            if (gas.he > 0.0005) return trimix
            if (gas.o2 >= 0.995) return oxygen
            if (kotlin.math.abs(gas.o2 - 0.21) < 0.005) return air
            return nitrox
        }
    }
}
