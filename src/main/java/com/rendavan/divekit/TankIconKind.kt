/*
 * Picks the side-view artwork for a tank: doubles draw as the twinset, Japan Aqualung specs of
 * 8/10/12/14 L get their own art, and other single tanks go by water volume. The drawables
 * themselves are mapped in the app (TankIcons.kt).
 */
package com.rendavan.divekit

import kotlin.math.roundToInt

/** Side-view tank artwork. */
enum class TankIconKind {
    oneL, twoL, threeL, slim, standard, twinset,
    aqualungJP8, aqualungJP10, aqualungJP12, aqualungJP14;

    val isAqualungJP: Boolean
        get() = this == aqualungJP8 || this == aqualungJP10 || this == aqualungJP12 || this == aqualungJP14

    companion object {
        /** The art matching the tank, or null when no art fits its size. */
        fun of(t: Tank): TankIconKind? {
            if (t.doubles) return twinset
            val v = t.waterVolume
            if (CylinderSpec.brandNames(CylinderSpec.japanAqualung).any { t.spec.startsWith(it, ignoreCase = true) }) {
                when (v.roundToInt()) {
                    8 -> return aqualungJP8
                    10 -> return aqualungJP10
                    12 -> return aqualungJP12
                    14 -> return aqualungJP14
                }
            }
            return when {
                v <= 0.0 -> null
                v <= 1.5 -> oneL
                v <= 2.5 -> twoL
                v <= 4.0 -> threeL
                v <= 7.5 -> slim
                v in 9.5..18.5 -> standard
                else -> null
            }
        }

        /** Like [of], but always some art: the slim tank below 9.5 L, the standard one above. */
        fun ofAny(t: Tank): TankIconKind = of(t) ?: if (t.waterVolume < 9.5) slim else standard
    }
}
