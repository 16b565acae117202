/*
 * Models a breathing gas as oxygen and helium fractions, with nitrogen taken as the remainder, and
 * derives everything else from them. The companion builds presets and percentage mixes, orders
 * deco blends and solves the best mix for a depth. The naming properties read the whole-number
 * percentages from `mix` and turn them into labels. The planning methods pass `mix` and the
 * environment to `GasSelector` or `DiveEnvironment`, and turn ppO₂, END or density limits back
 * into depths.
 */
package com.rendavan.divekit

import com.rendavan.gasselection.GasSelector
import com.rendavan.gasselection.Mix
import kotlinx.serialization.Serializable
import kotlin.math.max
import kotlin.math.min

/** A breathing gas: oxygen fraction + helium fraction (nitrogen inert = the remainder).
 *  Serialized with [GasSerializer]. */
@Serializable(with = GasSerializer::class)
class Gas(o2: Double, he: Double = 0.0) {
    // Adding 0.0 turns -0.0 into 0.0, so equal gases also hash alike.
    val o2: Double = o2 + 0.0
    val he: Double = he + 0.0

    constructor(m: Mix) : this(m.o2, m.he)

    /** Nitrogen fraction: whatever isn't O₂ or He, never below 0. */
    val n2 get() = max(0.0, 1.0 - o2 - he)

    val mix get() = Mix(o2, he)

    /**
     * Builds a new Gas so the -0.0 normalisation in the primary constructor still applies.
     */
    fun copy(o2: Double = this.o2, he: Double = this.he): Gas = Gas(o2, he)

    /**
     * Exact double comparison: 0.32 and 0.3200000001 are different gases here, unlike in
     * blendOrder and the labels.
     */
    override fun equals(other: Any?): Boolean = other is Gas && other.o2 == o2 && other.he == he
    override fun hashCode(): Int = o2.hashCode() * 31 + he.hashCode()

    // MARK: Presets
    companion object {
        val air = Gas(0.21, 0.0)
        val oxygen = Gas(1.0, 0.0)
        val helium = Gas(0.0, 1.0)
        fun nitrox(percent: Double) = Gas.percent(percent)
        fun trimix(o2Percent: Double, hePercent: Double) = Gas.percent(o2Percent, hePercent)

        /** From percentages, e.g. `Gas.percent(21)` (air), `Gas.percent(32)` (EAN32),
         *  `Gas.percent(21,35)` (tx 21/35). o2 + he must be ≤ 100. */
        fun percent(o2: Double, he: Double = 0.0) = Gas(o2 / 100.0, he / 100.0)

        /** Deco-blend ordering (lower He first, then lower O₂, rounded to the nearest
         *  thousandth to kill float noise). [a] before [b]? */
        fun blendOrder(a: Gas, b: Gas): Boolean {
            // Helium decides first: EAN50 (0) sorts before Tx 21/35 (350). When both helium values
            // round to 350, the rounded O₂ values decide instead.
            val ah = (a.he * 1000).rounded()
            val bh = (b.he * 1000).rounded()
            if (ah != bh) return ah < bh
            return (a.o2 * 1000).rounded() < (b.o2 * 1000).rounded()
        }

        /** Best mix for a depth: the most O₂ the ppO₂ cap allows, and enough helium to keep
         *  the END at or below [maxEND]. */
        fun bestMix(
            depth: Double,
            maxPPO2: Double,
            maxEND: Double,
            o2Narcotic: Boolean = true,
            env: DiveEnvironment = DiveEnvironment(),
        ): Gas {
            val ambient = env.pressure(depth)
            // Caps the fraction at pure oxygen when the ppO₂ limit exceeds ambient pressure. For
            // example, maxPPO2 1.4 at an ambient of 5 gives 0.28.
            val o2 = min(1.0, maxPPO2 / ambient)
            val endPressure = env.pressure(maxEND)
            // If O₂ counts as narcotic, everything but helium is narcotic. With ambient 5 and END
            // pressure 4, at most 1 - 0.8 = 0.2 can be helium.
            val maxHe = if (o2Narcotic) {
                max(0.0, 1.0 - endPressure / ambient)
            } else {
                // Here only the non-O₂ part is limited. With O₂ 0.28, ambient 5 and END pressure
                // 4, that part is 0.72 and the limit is 0.632, so helium gets 0.088.
                val availableNarcotic = 1.0 - o2
                val endO2Limit = 0.79 * endPressure / ambient
                max(0.0, availableNarcotic - min(availableNarcotic, endO2Limit))
            }
            // Keeps O₂ plus helium at 1 or below, so the result never has a negative nitrogen
            // fraction.
            val he = min(maxHe, 1.0 - o2)
            return Gas(o2 = o2, he = he)
        }
    }

    // MARK: Naming

    /** Compact plan label: the description without a leading `Tx `. */
    val planLabel: String
        get() {
            val desc = description
            // Only trimix labels start with "Tx ", so "Tx 21/35" becomes "21/35" and all other
            // descriptions pass through unchanged.
            return if (desc.startsWith("Tx ")) desc.substring(3) else desc
        }

    /** Short name used on gas pickers / badges: "AIR" / "EANx 32" / "OXYGEN" / "TRIMIX 21/35" / "HELIOX 18/45". */
    val shortName: String get() {
        val (o2, he) = mix.percents
        // A helium-free gas is named by its O₂ alone. Pure helium has O₂ 0 and He 100, so it falls
        // through to "HELIOX 0/100".
        if (he == 0) return when {
            o2 == 100 -> "OXYGEN"
            o2 == 21 -> "AIR"
            else -> "EANx $o2"
        }
        if (o2 + he == 100) return "HELIOX $o2/$he"
        return "TRIMIX $o2/$he"
    }

    /** Compact gas badge: "HE" / "O₂" / "AIR" / "EAN32" / "HX 18/82" / "TX 21/35". */
    val badge: String get() {
        val (o2, he) = mix.percents
        // Checked before the helium-free case so pure helium reads "HE" and not "HX 0/100".
        if (he >= 100) return "HE"
        if (he == 0) return when {
            o2 == 100 -> "O\u2082"
            o2 == 21 -> "AIR"
            else -> "EAN$o2"
        }
        return if (o2 + he == 100) "HX $o2/$he" else "TX $o2/$he"
    }

    /** Compact mixed-gas badge: "21/35" for helium mixes; other gases keep the shared [badge]. */
    val shortBadge: String get() {
        val (o2, he) = mix.percents
        // Only gases that hold some helium but aren't pure helium get the bare "o2/he" form.
        if (he > 0 && he < 100) return "$o2/$he"
        return badge
    }

    /** Valid if fractions non-negative and ≤ 100% total. */
    val isValid: Boolean get() = o2 >= 0 && he >= 0 && (o2 + he) <= 1.0000001

    /** Human description: "Air" / "EAN32" / "Heliox 18/45" / "Tx 21/35" / "O₂". */
    val description: String get() {
        val (o2, he) = mix.percents
        if (he == 0) return when {
            o2 == 21 -> "Air"
            o2 == 100 -> "O₂"
            else -> "EAN$o2"
        }
        if (o2 + he == 100) return "Heliox $o2/$he"
        return "Tx $o2/$he"
    }

    override fun toString(): String = description

    // MARK: Per-gas tank planning — delegates to `GasSelector` math.

    /** Max operating depth at a ppO₂ limit (m). */
    fun mod(maxPPO2: Double, env: DiveEnvironment = DiveEnvironment()): Double =
        if (o2 > 0) env.depth(maxPPO2 / o2) else 0.0

    /** Shallowest depth that keeps ppO₂ at or above a hypoxia floor (m). */
    fun minimumDepth(minPPO2: Double = 0.18, env: DiveEnvironment = DiveEnvironment()): Double =
        if (o2 > 0) env.depth(minPPO2 / o2) else Double.POSITIVE_INFINITY

    /** Equivalent Narcotic Depth (m). */
    fun end(atDepth: Double, o2Narcotic: Boolean = true, env: DiveEnvironment = DiveEnvironment()): Double =
        GasSelector.end(mix, atDepth, o2Narcotic, env.ambient)

    /** Deepest depth at which this gas stays within an END limit (m). */
    fun maxDepth(forEND: Double, o2Narcotic: Boolean = true, env: DiveEnvironment = DiveEnvironment()): Double {
        val narcoticFraction = GasSelector.narcoticFraction(mix, o2Narcotic)
        // The negated test also catches NaN. A gas with no narcotic part has no END limit and
        // returns infinity.
        if (!(narcoticFraction > 0.0)) return Double.POSITIVE_INFINITY
        // Finds the depth whose ambient pressure, times the narcotic fraction, equals the pressure
        // at the END limit.
        return env.depth(env.pressure(forEND) / narcoticFraction)
    }

    /** Equivalent Air Depth (m): the END with O₂ counted as non-narcotic. */
    fun ead(atDepth: Double, env: DiveEnvironment = DiveEnvironment()): Double =
        end(atDepth, o2Narcotic = false, env)

    /** Partial pressure of oxygen (bar) at a depth. */
    fun ppO2(atDepth: Double, env: DiveEnvironment = DiveEnvironment()): Double =
        GasSelector.ppO2(mix, atDepth, env.ambient)

    /** Gas density (g/L) at a depth. */
    fun density(atDepth: Double, env: DiveEnvironment = DiveEnvironment()): Double =
        GasSelector.density(mix, atDepth, env.ambient)

    /** Deepest depth at which this gas stays within a density limit (g/L). */
    fun maxDepth(forDensity: Double, env: DiveEnvironment = DiveEnvironment()): Double =
        env.depth(forDensity / GasSelector.density(mix, 1.0))
}
