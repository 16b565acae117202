/*
 * Classifies a gas: oxygen below 0.18 is hypoxic, otherwise helium above 0.0005 is normoxic,
 * otherwise air.
 */
package com.rendavan.divekit

import kotlinx.serialization.Serializable

@Serializable
enum class GFGasClass {
    air,
    normoxic,
    hypoxic;

    companion object {
        fun of(gas: Gas): GFGasClass {
            if (gas.o2 < 0.179999999) return hypoxic
            if (gas.he > 0.0005) return normoxic
            return air
        }
    }
}
