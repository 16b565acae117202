/*
 * Plans gas blends for a dive cylinder and converts between gauge pressure, gas amount and
 * free-gas litres under a selectable equation of state. blend checks its inputs, turns the start
 * and target into amounts, and calls solve at trial keep ratios k. solve scans premix draws and
 * asks leftover what helium, oxygen and top gas would still be needed; refineFirst narrows a
 * single premix draw. The chosen Amounts are then replayed step by step through gauge to build the
 * recipe, while the top-up helpers bisect on the added amount until gauge reaches the final
 * pressure. Every result goes through amount, gauge and molarDensity, which read the mutable model
 * and temperatureC, so changing either one changes all later results.
 */
package com.rendavan.divekit

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Equation of state and cylinder/volume physics. Works in two frames: the EOS speaks in absolute
 * pressure (bar), while the public API speaks gauge — the pressure the cylinder gauge reads.
 * [amount] and [gauge] convert between the two by adding and subtracting 1.01325 bar.
 *
 * With the ideal model, [amount] and [gauge] treat the gauge pressure itself as the amount.
 */
data class GasBlender(
    var model: GasModel = GasModel.ideal,
    var temperatureC: Double = 20.0,
    /** Only matters for gas quoted as a volume — "24 L of EAN32", never for fill pressures. */
    var cylinderLiters: Double = 12.0,
) {

    // ───────────────────────────────────────────────────────────── Fill

    /** Convenience overload — everything else uses [FillOptions]. */
    @Throws(
        BlendError.ImpossibleWithTopGas::class,
        BlendError.InvalidGas::class,
        BlendError.InvalidPressure::class,
        BlendError.NeedsBleed::class,
    )
    fun blend(
        start: Gas,
        startPressure: Double,
        target: Gas,
        targetPressure: Double,
        topGas: Gas = Gas.air,
        heliumFirst: Boolean = true,
    ): BlendRecipe {
        // Any option not set here keeps its value from a fresh FillOptions().
        val options = FillOptions()
        options.topGas = topGas
        options.heliumFirst = heliumFirst
        return blend(start, startPressure, target, targetPressure, options)
    }

    /**
     * Plans a fill from [start] at [startPressure] to [target] at [targetPressure].
     *
     * The start gas is kept at a ratio k of its amount (k < 1 means bleeding down first), up to two
     * premixes from [FillOptions.premixes] are drawn, and pure helium, pure oxygen and the top gas
     * make up the rest so that O₂, He and N₂ all balance. k = 1 is used when it fits; otherwise the
     * largest feasible k is found by bisection, and [BlendError.NeedsBleed] is thrown unless
     * [FillOptions.allowBleed] is set. [BlendError.ImpossibleWithTopGas] means no k works.
     *
     * Premix draws are searched on a grid from the largest down; the first feasible plan is used.
     */
    @Throws(
        BlendError.ImpossibleWithTopGas::class,
        BlendError.InvalidGas::class,
        BlendError.InvalidPressure::class,
        BlendError.NeedsBleed::class,
    )
    fun blend(
        start: Gas,
        startPressure: Double,
        target: Gas,
        targetPressure: Double,
        options: FillOptions,
    ): BlendRecipe {
        val topGas = options.topGas
        // The lambda throws the BlendError itself, so callers get that error rather than an
        // IllegalArgumentException.
        require(start.isValid && target.isValid && topGas.isValid) { throw BlendError.InvalidGas }
        require(options.premixes.all { it.gas.isValid }) { throw BlendError.InvalidGas }
        require(startPressure >= 0 && targetPressure > 0) { throw BlendError.InvalidPressure }
        // Under the ideal model an amount is just the gauge reading in bar; under the other models
        // it is molar density above what the cylinder holds at 1 atm.
        val p0 = amount(start, startPressure)      // amount at the starting pressure
        val p1 = amount(target, targetPressure)    // amount the target holds at full
        // Per-component target amounts. For example, with the ideal model and a target of 32% O₂
        // at 200 bar, Fo1 = 64 and FN1 = 136.
        val Fo1 = target.o2 * p1; val Fh1 = target.he * p1; val FN1 = target.n2 * p1
        // At most two premixes are drawn.
        val sources = options.premixes.take(2)
        // A top gas without nitrogen cannot reach a nitrogenated target unless a premix brings it.
        val tslack = 1e-9
        // Checked once up front so the k search is skipped when no bleed could ever supply the
        // nitrogen.
        if (topGas.n2 <= tslack && target.n2 > 1e-6 && sources.none { it.gas.n2 > 1e-6 })
            throw BlendError.ImpossibleWithTopGas
        fun solveAt(k: Double) =
            solve(sources, p0, Fo1, start, Fh1, FN1, topGas, tslack, p1, options, k)
        // k = 0 is the most freedom available, so if it fails no k can succeed.
        if (solveAt(0.0) == null) throw BlendError.ImpossibleWithTopGas   // not even with a full bleed
        val full = solveAt(1.0)
        val sol: Amounts
        if (full != null) sol = full
        else {
            // Bisect for the smallest bleed in 40 steps, then build at the largest feasible k found.
            var lo = 0.0
            var hi = 1.0
            // lo stays feasible and hi infeasible throughout; after 40 halvings they are about
            // 1e-12 apart.
            repeat(40) { val mid = (lo + hi) / 2; if (solveAt(mid) != null) lo = mid else hi = mid }
            sol = checkNotNull(solveAt(lo))
            if (!options.allowBleed) {
                // The amount of start gas that may be kept. The error reports the gauge the
                // cylinder must be bled down to.
                val kept = lo * p0
                throw BlendError.NeedsBleed(
                    gauge(Mixture(start.o2 * kept, start.he * kept, kept * start.n2)),
                )
            }
        }
        // Build the fill forward, recording the gauge after each step.
        val m = Mixture(sol.k * p0 * start.o2, sol.k * p0 * start.he, sol.k * p0 * start.n2)
        // Gauge after any bleed; every step's pressureIncrease is measured from here.
        val start0 = gauge(m)
        var prev = start0
        val steps = mutableListOf<BlendStep>()
        // Each call adds moles of gas to the shared mixture m and records the new gauge. Because
        // gauge is nonlinear in the real-gas models, the same moles add a different pressure
        // depending on what is already in the cylinder.
        fun add(
            what: BlendStep.Component, gas: Gas, moles: Double,
            name: String = "", supply: Double = Double.POSITIVE_INFINITY,
        ) {
            m.o2 += gas.o2 * moles; m.he += gas.he * moles; m.n2 += gas.n2 * moles
            val g = gauge(m)
            steps += BlendStep(
                component = what,
                gas = gas,
                added = g - prev,
                resultingPressure = g,
                mixAfter = m.gas,
                liters = liters(moles),
                name = name,
                exceedsSource = moles > 1e-9 && g > supply + 0.5,
            )
            // Updated after every step so the next increase is relative to this one.
            prev = g
        }
        // Bank order: draw from the premix cylinders, then the pure gases, then top.
        for ((i, ps) in sources.withIndex()) if (sol.p[i] > 1e-9)
            add(BlendStep.Component.premix, ps.gas, sol.p[i], ps.name, ps.pressure)
        // Helium and oxygen are added as zero-mole steps even when not needed, so the recipe
        // always lists them.
        if (options.heliumFirst) {
            add(BlendStep.Component.helium, Gas.helium, sol.he, supply = options.heliumSourcePressure)
            add(BlendStep.Component.oxygen, Gas.oxygen, sol.o2, supply = options.oxygenSourcePressure)
        } else {
            add(BlendStep.Component.oxygen, Gas.oxygen, sol.o2, supply = options.oxygenSourcePressure)
            add(BlendStep.Component.helium, Gas.helium, sol.he, supply = options.heliumSourcePressure)
        }
        add(BlendStep.Component.topGas, topGas, sol.top, supply = options.topSourcePressure)
        // needsDrain is true only when the chosen k is below 1 by more than rounding.
        return BlendRecipe(start0, steps, needsDrain = sol.k < 1 - 1e-9)
    }

    /**
     * Helium, oxygen and top-gas amounts still to be added, each clamped to at least 0.
     */
    private class Rest(val he: Double, val o2: Double, val top: Double)

    /**
     * Room left for a premix draw: the lesser of the limit and what the source holds at its
     * pressure, minus what is already used, floored at 0. For example, with the ideal model, a
     * limit of 200, a source at 100 bar and 30 used, the result is 70.
     */
    private fun cap(limit: Double, sources: List<GasSource>, index: Int, used: Double): Double =
        maxOf(
            0.0,
            minOf(limit, amount(sources[index].gas, sources[index].pressure)) - used,
        )

    /**
     * What remains for helium, oxygen and top gas once the start gas (kept at ratio [k]) and the
     * premix [draws] are in; null when the top gas and the available pure gases cannot fill it.
     */
    private fun leftover(
        Fo1: Double, p0: Double, start: Gas, Fh1: Double, FN1: Double,
        sources: List<GasSource>, topGas: Gas, tslack: Double, p1: Double,
        options: FillOptions, k: Double, draws: List<Double>,
    ): Rest? {
        /**
         * Balances each gas separately: the target amount minus the kept start gas minus every
         * premix draw.
         */
        var he = Fh1 - k * p0 * start.he
        var o2 = Fo1 - k * p0 * start.o2
        var tn2 = FN1 - k * p0 * start.n2
        for (j in sources.indices) {
            he -= draws[j] * sources[j].gas.he
            o2 -= draws[j] * sources[j].gas.o2
            tn2 -= draws[j] * sources[j].gas.n2
        }
        // The top gas must make up any remaining nitrogen — when it has none, there must be none.
        val top = if (topGas.n2 > tslack) tn2 / topGas.n2
        else { if (abs(tn2) < 1e-6 * max(1.0, p1)) 0.0 else return null }
        val topHe = he - top * topGas.he
        val topO2 = o2 - top * topGas.o2
        /**
         * The tolerance scales with the target amount, so small negative leftovers from rounding
         * are accepted and then clamped to 0.
         */
        val tol = 1e-7 * max(1.0, p1)
        if (!(top >= -tol && topHe >= -tol && topO2 >= -tol)) return null
        /**
         * Without a helium supply, any helium still needed beyond tolerance makes the plan
         * infeasible. Oxygen is handled the same way on the next line.
         */
        if (!options.heliumAvailable && topHe > tol) return null
        if (!options.oxygenAvailable && topO2 > tol) return null
        return Rest(max(0.0, topHe), max(0.0, topO2), max(0.0, top))
    }

    /** With a single premix, bisects the feasible draw upwards towards the next grid point. */
    @Suppress("LongParameterList")
    private fun refineFirst(
        sources: List<GasSource>,
        p0: Double, p1: Double, Fo1: Double, start: Gas, Fh1: Double, FN1: Double,
        topGas: Gas, tslack: Double, options: FillOptions, k: Double,
        first: Double, stepS0: Double, base: Rest,
    ): Amounts {
        var lo = first
        // The next grid point up, capped so the draw never goes past the premix's room; the grid
        // point `first` is known to be feasible.
        var hi = minOf(first + stepS0, cap(p1, sources, 0, k * p0))
        var best = base
        repeat(40) {
            if (hi > lo) {
                val mid = (lo + hi) / 2
                val r = leftover(
                    Fo1, p0, start, Fh1, FN1, sources, topGas, tslack, p1,
                    options, k, listOf(mid),
                )
                if (r != null) {
                    // Only feasible midpoints move lo, so the returned draw and `best` always
                    // belong to a plan that worked.
                    lo = mid; best = r
                } else hi = mid
            }
        }
        return Amounts(k, listOf(lo), best.he, best.o2, best.top)
    }

    /**
     * At bleed/fill ratio k, searches a 200-step grid of premix draws from the largest down and
     * returns the first plan that the pure gases and the top gas can complete, or null.
     */
    @Suppress("LongParameterList")
    private fun solve(
        sources: List<GasSource>,
        p0: Double, Fo1: Double, start: Gas, Fh1: Double, FN1: Double,
        topGas: Gas, tslack: Double, p1: Double, options: FillOptions,
        k: Double,
    ): Amounts? {
        // sources is empty here, so leftover ignores draws.
        if (sources.isEmpty()) {
            // No premix: only the pure gases and the top gas remain.
            val rest = leftover(Fo1, p0, start, Fh1, FN1, sources,
                topGas, tslack, p1, options, k, emptyList()) ?: return null
            return Amounts(k, emptyList(), rest.he, rest.o2, rest.top)
        }
        val s0 = k * p0
        // Upper limit of the first draw: what the first premix holds, up to the target, less the kept start gas.
        val stepS0 = cap(p1, sources, 0, s0)
        // Scanning from the largest draw down means the first feasible plan uses as much premix as
        // possible.
        for (gi in 200 downTo 0) {
            val interval = 200.0
            val first = gi * stepS0 / interval
            if (sources.size == 1) {
                val r = leftover(Fo1, p0, start, Fh1, FN1, sources,
                    topGas, tslack, p1, options, k, listOf(first))
                // One premix: the feasible grid point is refined toward the next, infeasible point
                // above it.
                if (r != null) return refineFirst(sources, p0, p1, Fo1, start, Fh1, FN1,
                        topGas, tslack, options, k, first, stepS0 / interval, r)
            } else {
                // The second premix's room shrinks by the kept start gas plus the first draw.
                val stepS1 = cap(p1, sources, 1, s0 + first)
                for (gj in 200 downTo 0) {
                    val second = gj * stepS1 / interval
                    val r = leftover(Fo1, p0, start, Fh1, FN1, sources,
                        topGas, tslack, p1, options, k, listOf(first, second))
                    if (r != null) return Amounts(k, listOf(first, second), r.he, r.o2, r.top)
                }
            }
        }
        // No grid combination works at this k.
        return null
    }

    // ──────────────────────────────────────────────── Top-up (simple transfer)

    /**
     * Closest gas to [target] (squared distance in O₂ and He fractions) that can be made at
     * [targetPressure] from [start] at [startPressure] by adding pure helium, pure oxygen and
     * [topGas], searched over a grid of draws.
     *
     * With [allowBleed] the start gas may first be bled down; without it, a start already at or
     * above [targetPressure] is returned as it is.
     *
     * The default [topGas] is air.
     */
    @Suppress("LongParameterList",)
    fun closestAchievable(
        start: Gas, startPressure: Double,
        target: Gas, targetPressure: Double,
        topGas: Gas = Gas.air,
        allowBleed: Boolean = true,
    ): Gas {
        // Negative start pressures count as empty.
        val startP = max(0.0, startPressure)
        // Without bleeding, nothing can be added to a cylinder already at the target pressure.
        if (!allowBleed && startP >= targetPressure) return start
        var best = topGas
        var gap = Double.POSITIVE_INFINITY
        // Without a bleed only bi = 10 runs, so the whole start gas (up to the target pressure) is
        // kept.
        for (bi in (if (allowBleed) 0 else 10)..10) {
            // For example, start 50, target 200 and bi = 10 gives bleed = 50, room = 150, and
            // helium and oxygen steps of 3.75 bar.
            val bleed = min(startP, targetPressure) * bi / 10  // start pressure kept after bleeding
            val room = targetPressure - bleed
            for (hi in 0..40) {
                val h = room * hi / 40
            for (oi in 0..(40 - hi)) {
                val o = room * oi / 40
                val n = room - h - o
                // The loop bounds already keep h + o ≤ room; this only guards against tiny
                // rounding negatives.
                if (!(n >= -1e-9)) continue
                // Mixes by gauge partial pressure, so the result ignores the model and cylinder
                // size.
                val o2 = (start.o2 * bleed + o + topGas.o2 * n) / targetPressure
                val he = (start.he * bleed + h + n * topGas.he) / targetPressure
                val d = (o2 - target.o2) * (o2 - target.o2) +
                    (he - target.he) * (he - target.he)
                // The strict < keeps the first of any equally close candidates.
                if (d < gap) { best = Gas(o2, he); gap = d }
            }
            }
        }
        return best
    }

    /**
     * The gas in the cylinder after topping up from [start] at [startPressure] with [topGas] until
     * the gauge reads [finalPressure].
     */
    fun topUp(start: Gas, startPressure: Double, topGas: Gas, finalPressure: Double): Gas {
        val p0 = amount(start, startPressure)
        var lo = 0.0
        // An upper bound for the bisection: 1.3 times the top gas's own amount at the final
        // pressure, plus 0.5.
        var hi = amount(topGas, finalPressure) * 1.3 + 0.5
        repeat(80) {
            val mid = (lo + hi) / 2
            val g = gauge(Mixture(
                start.o2 * p0 + topGas.o2 * mid,
                start.he * p0 + topGas.he * mid,
                start.n2 * p0 + topGas.n2 * mid,
            ))
            // gauge rises as more top gas is added, so 80 halvings converge on the amount that
            // just reaches finalPressure. With the ideal model, start 50 and final 200, lo → 150.
            if (g < finalPressure) lo = mid else hi = mid
        }
        val tot = p0 + lo                       // total amount after the top-up
        // A zero total can only come from an empty start and no top gas; the top gas is returned
        // in that case.
        if (!(tot > 0)) return topGas
        return Gas((start.o2 * p0 + topGas.o2 * lo) / tot, (p0 * start.he + lo * topGas.he) / tot)
    }

    /** Gas volume at 1.01325 bar that a top-up to [finalPressure] adds. */
    fun topUpLiters(start: Gas, startPressure: Double, topGas: Gas, finalPressure: Double): Double {
        val p0 = amount(start, startPressure)
        val final = topUp(start, startPressure, topGas, finalPressure)
        // The amount of the finished mix at the final pressure, minus what was there before, is
        // what the top-up added.
        val total = amount(final, finalPressure)
        return liters(maxOf(0.0, total - p0))
    }

    /**
     * Walks a sequence of top-ups, each a top gas and its final pressure, and returns the gas the
     * cylinder ends up holding. Steps that do not raise the pressure are skipped.
     */
    fun mixAfter(
        steps: List<Pair<Gas, Double>>, start: Gas, startPressure: Double,
    ): Gas {
        var here = start
        var pressure = startPressure
        for ((topGas, finalPressure) in steps) {
            // A step at or below the current pressure leaves both the gas and the running pressure
            // unchanged. For example, steps to 150, 120 and 200 from 100 bar skip the 120 step.
            if (!(finalPressure > pressure)) continue
            here = topUp(here, pressure, topGas, finalPressure)
            pressure = finalPressure
        }
        return here
    }

    // ───────────────────────────────────────────── Compressibility

    /**
     * Compressibility factor Z = P·V/(n·R·T) of [gas] at gauge pressure [gauge]; 1 for the ideal model.
     */
    fun compressibility(gas: Gas, gauge: Double): Double {
        // The equation of state works in absolute pressure, so 1 atm is added to the gauge value.
        val pAbs = gauge + UnitConstants.atm
        if (model.effective == GasModel.ideal) return 1.0
        // Z = P / (n·R·T), with n the molar density in mol/L and R in L·bar/(mol·K).
        return pAbs / (molarDensity(gas, pAbs) * R * kelvin)
    }

    // ───────────────────────────────────────── Mixing model (no API)

    class Species(val vdwA: Double, val vdwB: Double, val tc: Double, val pc: Double, val omega: Double)

    /**
     * Mixture coefficients a and b, plus u and w, which pick the cubic form used by pressure.
     */
    class Params(val a: Double, val b: Double, val u: Double, val w: Double)

    /** Running amounts of O₂, He and N₂ in the cylinder. */
    class Mixture(var o2: Double, var he: Double, var n2: Double) {
        /**
         * The sum of the per-gas amounts, in the same units as amount.
         */
        val total: Double get() = o2 + he + n2
        /**
         * An empty mixture reports air rather than dividing by zero.
         */
        val gas: Gas
            get() = if (total > 0) Gas(o2 / total, he / total) else Gas.air
    }

    /**
     * Read each time, so a change to temperatureC takes effect at once.
     */
    val kelvin: Double get() = temperatureC + 273.15

    private fun speciesParameters(
        kelvin: Double,
        species: Species,
    ): Pair<Double, Double> {
        val effective = model.effective
        // Returns the species' (a, b). Redlich–Kwong's a falls with √T. The two branches below
        // scale a by (1 + m(1 − √(T/Tc)))², where m is a quadratic in omega floored at 0.
        return when (effective) {
            GasModel.ideal -> 0.0 to 0.0
            GasModel.vanDerWaals -> species.vdwA to species.vdwB
            GasModel.redlichKwong ->
                species.tc.pow(2.5) * 0.002955181578189353 / (species.pc * sqrt(kelvin)) to
                    species.tc * 0.0072036504122352 / species.pc
            GasModel.soaveRedlichKwong -> {
                // For helium, with omega −0.390, m comes to about −0.16 and is clamped to 0, so
                // helium's temperature term is 1. The else branch also clamps helium's k to 0.
                val m = max(0.0, species.omega * 1.574 + 0.48 - species.omega * 0.176 * species.omega)
                species.tc * 0.002955181578189353 * species.tc / species.pc *
                    (1 + m * (1 - sqrt(kelvin / species.tc))).pow(2) to
                    species.tc * 0.0072036504122352 / species.pc
            }
            else -> {
                val k = max(0.0, species.omega * 1.54226 + 0.37464 - species.omega * 0.26992 * species.omega)
                species.tc * 0.003160913317140684 * species.tc / species.pc *
                    (1 + k * (1 - sqrt(kelvin / species.tc))).pow(2) to
                    species.tc * 0.006468651916804 / species.pc
            }
        }
    }

    /** p from molar density n, with v = 1/n: RT/(v−b) − a/(v²+u·bv+w·b²). Increasing in n — that's why solving works. */
    internal fun pressure(n: Double, p: Params): Double {
        // Zero or negative density means no gas and no pressure.
        if (!(n > 0)) return 0.0
        val v = 1 / n
        // At or beyond the co-volume b there is no physical pressure; a huge value keeps the
        // bisection in molarDensity moving down.
        if (!(v > p.b * 1.0001)) return 1e9
        return kelvin * R / (v - p.b) - p.a / (v * v + p.u * p.b * v + p.w * p.b * p.b)
    }

    fun molarDensity(gas: Gas, absolute: Double): Double {
        val effective = model.effective
        if (effective == GasModel.gerg2008)
            // GERG2008 works in kPa, hence × 100. If it reports an error or a non-positive or
            // non-finite density, the result falls back to a Peng–Robinson blender at the same
            // temperature.
            return GERG2008.density(
                kelvin, absolute * 100, gas.o2, gas.n2, gas.he,
            ).let { if (it.ierr == 0 && it.d.isFinite() && it.d > 0) it.d else GasBlender(GasModel.pengRobinson, temperatureC).molarDensity(gas, absolute) }
        val parameters = parameters(gas.o2, gas.he, gas.n2)
        var lo = 0.0
        // The bracket stops just short of 1/b, where pressure has its pole.
        var hi = 0.999 / max(parameters.b, 1e-6)
        repeat(100) {
            val mid = (lo + hi) / 2
            if (pressure(mid, parameters) < absolute) lo = mid else hi = mid
        }
        // lo is the largest density tried whose pressure is still below the target, accurate to
        // the bracket width divided by 2¹⁰⁰.
        return lo
    }

    // ─────────────────────────────────────────────── Helpers

    class Amounts(val k: Double, val p: List<Double>, val he: Double, val o2: Double, val top: Double)

    internal fun parameters(
        xo: Double,
        xh: Double,
        xn: Double,
    ): Params {
        val kelvin = kelvin
        val o2 = speciesParameters(kelvin, O2)
        val he = speciesParameters(kelvin, HE)
        val n2 = speciesParameters(kelvin, N2)
        /**
         * Mixing rule: √a is averaged by mole fraction and then squared; b is a plain
         * mole-fraction average.
         */
        val aRoot = sqrt(o2.first) * xo + sqrt(he.first) * xh + sqrt(n2.first) * xn
        val bMix = o2.second * xo + he.second * xh + n2.second * xn
        return when (model.effective) {
            // u and w choose the attraction denominator v² + u·b·v + w·b²: Redlich–Kwong and Soave
            // use (1, 0), Peng–Robinson uses (2, −1), and the rest use (0, 0).
            GasModel.redlichKwong, GasModel.soaveRedlichKwong -> Params(aRoot * aRoot, bMix, 1.0, 0.0)
            GasModel.pengRobinson -> Params(aRoot * aRoot, bMix, 2.0, -1.0)
            else -> Params(aRoot * aRoot, bMix, 0.0, 0.0)
        }
    }

    fun absolutePressure(gas: Gas, molarDensity: Double): Double {
        if (!(molarDensity > 0)) return 0.0
        if (model.effective == GasModel.gerg2008)
            // The library's kPa result is divided by 100 to give bar.
            return GERG2008.pressure(kelvin, molarDensity, gas.o2, gas.n2, gas.he).first / 100
        return pressure(molarDensity, parameters(gas.o2, gas.he, gas.n2))
    }

    /** Amount at gauge pressure. */
    fun amount(gas: Gas, gauge: Double): Double {
        if (model.effective == GasModel.ideal) return max(0.0, gauge)
        val pAbs = gauge + UnitConstants.atm
        // Subtracted so that an empty cylinder at ambient pressure counts as zero amount, matching
        // the ideal model, where a gauge of 0 means 0.
        val n0 = UnitConstants.atm / (kelvin * R)          // ideal molar density at 1 atm
        return molarDensity(gas, pAbs) - n0
    }

    fun gauge(m: Mixture): Double {
        if (model.effective == GasModel.ideal) return m.total
        if (!(m.total > 0)) return 0.0
        // Adds back the ambient density that amount removed before asking the equation of state
        // for absolute pressure.
        val pAbs = absolutePressure(m.gas, m.total + UnitConstants.atm / (kelvin * R))
        return pAbs - UnitConstants.atm
    }

    fun liters(amount: Double): Double {   // amount → L at 1013.25 mbar
        // Ideal: bar × L / 1.01325. For example, 100 bar in 12 L gives about 1184.3 L. Real-gas:
        // mol/L × L × R·T gives bar·L, which is then divided the same way.
        val atmosphere = if (model.effective == GasModel.ideal) amount * cylinderLiters
                else amount * cylinderLiters * R * kelvin
        return atmosphere / UnitConstants.atm
    }

    companion object {
        /**
         * The gas constant in L·bar/(mol·K), matching molar densities in mol/L and pressures in
         * bar.
         */
        const val R = 0.08314462618
        /**
         * Constructor order: van der Waals a and b, critical temperature, critical pressure,
         * acentric factor.
         */
        internal val O2 = Species(1.382, 0.03186, 154.58, 50.43, 0.022)
        internal val N2 = Species(1.370, 0.03870, 126.19, 33.96, 0.037)
        internal val HE = Species(0.0346, 0.0238, 5.19, 2.27, -0.390)
    }
}
