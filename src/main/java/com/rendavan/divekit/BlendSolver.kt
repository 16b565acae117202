/*
 * Finds a fill plan that takes a cylinder from its start gas and pressure to a target mix. It
 * groups the usable supplies by gas and picks up to four groups. For each subset it solves the
 * linear O2/He/N2 balance for nonnegative amounts and finds the largest fraction of the start gas
 * that can be kept. It then simulates candidate fill orders step by step against equalisation,
 * compressor and booster limits, and ranks the plans that succeed. When nothing works, the same
 * solve is rerun on changed problems (another pressure, less helium, a booster, allowing a drain,
 * a nearby mix) to offer alternatives.
 */
package com.rendavan.divekit

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

/**
 * Mutable settings shared by every solve; eos and litersFor rebuild their GasBlender from model
 * and temperatureC on each call, so a change takes effect on the next call.
 */
data class BlendSolver(
    var model: GasModel = GasModel.vanDerWaals,
    var temperatureC: Double = 20.0
) {

    /**
     * A new GasBlender with volume 1.0 is built on every access, so it is never stale after model
     * or temperatureC change.
     */
    internal val eos: GasBlender get() = GasBlender(model, temperatureC, 1.0)

    /**
     * Gives the gauge pressure the same gas would show at toC. It converts gauge to absolute by
     * adding 1.01325 and back again at the end.
     */
    fun warmedGauge(gas: Gas, gauge: Double, fromC: Double? = null, toC: Double): Double {
        // A null fromC means the gas was measured at the solver's own temperature.
        val f0 = fromC ?: temperatureC
        if (model.effective == GasModel.ideal) {
            // Ideal gas at fixed volume scales absolute pressure with absolute temperature.
            // Example: 200 bar at 20 °C to 40 °C gives 201.01325 × 313.15 / 293.15 − 1.01325 ≈
            // 213.7 bar.
            return (gauge + UnitConstants.atm) * (toC + 273.15) / (f0 + 273.15) - UnitConstants.atm
        }
        // For real-gas models the molar density is held constant: it is found at the old
        // temperature and turned back into pressure at the new one.
        val n = GasBlender(model, f0).molarDensity(gas, gauge + UnitConstants.atm)
        return GasBlender(model, toC).absolutePressure(gas, n) - UnitConstants.atm
    }

    // MARK: - Groups

    data class Group(val gas: Gas, val supplies: List<BlendSupply>, val firstIndex: Int) {
        /**
         * Sort class used by inversions to score how far a fill order is from the preferred
         * sequence: pure helium 0, pure oxygen 1, other helium mixes 2, plain tank gases 3,
         * compressor-fed gases 4.
         */
        val rank: Int get() {
            if (gas.he > 0.99) return 0
            if (gas.o2 > 0.99) return 1
            if (gas.he > 0.001) return 2
            // Only reached for helium-free, non-pure gases, so a compressor-fed helium mix still
            // ranks 2.
            if (supplies.any { it.isCompressor }) return 4
            return 3
        }
    }

    /**
     * Merges the enabled, valid supplies that can deliver (a compressor, or a tank above 0 bar)
     * into one group per gas key. Each group's firstIndex is the supply-list index of its first
     * member.
     */
    internal fun groups(p: BlendProblem): List<Group> {
        val groups = mutableListOf<Group>()
        p.supplies.forEachIndexed { i, s ->
            if (!s.enabled || !s.gas.isValid) return@forEachIndexed
            if (!(s.isCompressor || s.pressure > 0)) return@forEachIndexed
            // Linear search per supply, so the number of groups is the number of distinct keys,
            // not of supplies.
            val existing = groups.indexOfFirst { groupKey(it.gas) == groupKey(s.gas) }
            if (existing >= 0) {
                val g = groups[existing]
                // Group is immutable, so the list slot is replaced with a copy holding the extra
                // supply.
                groups[existing] = g.copy(supplies = g.supplies + s)
            } else {
                groups.add(Group(s.gas, listOf(s), i))
            }
        }
        // Tanks before compressors, tanks by rising pressure.
        val order = Comparator<BlendSupply> { a, b ->
            if (a.isCompressor != b.isCompressor) {
                // A tank sorts before a compressor of the same gas, so free equalisation runs
                // before compressing.
                if (!a.isCompressor) -1 else 1
            } else if (a.pressure < b.pressure) {
                -1
            } else if (b.pressure < a.pressure) {
                1
            } else {
                0
            }
        }
        // Each group's supplies come out in the order simulate uses them: lowest-pressure tank
        // first, compressors last.
        return groups.map { g -> g.copy(supplies = g.supplies.sortedWith(order)) }
    }

    /**
     * Gases whose fractions scale to the same values after ×1000 and rounded share a key. For
     * example 0.21 O2 / 0.35 He gives about (210, 350).
     */
    private fun groupKey(g: Gas) = Pair(rounded(g.o2 * 1000.0).toInt(), rounded(g.he * 1000.0).toInt())

    // MARK: - Solve one equalisation

    data class Context(val n0: Double, val nt: Double, val start: Gas, val target: Gas)

    /**
     * Moles still missing per component after keeping fraction k of the start gas, in O2, He, N2
     * order: target amount minus kept amount. A negative entry means the kept gas already holds
     * more of that component than the target.
     */
    private fun residual(k: Double, c: Context): DoubleArray {
        val nO0 = c.n0 * k * c.start.o2
        val nHe0 = c.n0 * k * c.start.he
        val nN0 = k * c.n0 * c.start.n2
        return doubleArrayOf(
            c.nt * c.target.o2 - nO0,
            c.nt * c.target.he - nHe0,
            c.nt * c.target.n2 - nN0
        )
    }

    /**
     * One column per group, holding its O2, He and N2 fractions. The amounts x solve cols·x =
     * residual.
     */
    private fun cols(subset: List<Group>) = subset.map { g -> doubleArrayOf(g.gas.o2, g.gas.he, g.gas.n2) }

    // Given a set of chosen groups and a keep fraction, find nonneg amounts
    // matching all three constraints. 3 components, n groups.
    internal fun amounts(subset: List<Group>, k: Double, c: Context): List<Double>? {
        // Solves for the subset's amounts by least squares, then accepts the result only if it
        // reproduces all three residuals and no amount is below −tol. Small negatives are clipped
        // to 0.
        val r = residual(k, c)
        // Tolerance scales with the target amount, so large cylinders are not held to an absolute
        // 1e-7.
        val tol = 1e-7 * maxOf(1.0, c.nt)
        val size = subset.size
        // With no groups, the kept start gas must already be the target. An empty list then means
        // "keep only", and null means impossible.
        if (size == 0) {
            return if (r.all { kotlin.math.abs(it) < tol }) emptyList() else null
        }
        val cols = cols(subset)
        // least squares via the normal equations
        val m = Array(size) { i -> DoubleArray(size) { j ->
            var s = 0.0; for (ch in 0 until 3) s += cols[i][ch] * cols[j][ch]; s
        } }
        // Normal equations (CᵀC)v = Cᵀr. With four groups CᵀC has rank at most 3, so elimination
        // normally stops at the pivot check. amountOptions handles four groups separately.
        val rhs = DoubleArray(size) { i -> var s = 0.0; for (ch in 0 until 3) s += cols[i][ch] * r[ch]; s }
        // Gauss-Jordan elimination with partial pivoting
        for (col in 0 until size) {
            var piv = col
            for (row in col + 1 until size) {
                if (kotlin.math.abs(m[piv][col]) < kotlin.math.abs(m[row][col])) piv = row
            }
            // The negated test also rejects NaN pivots, not only small ones.
            if (!(kotlin.math.abs(m[piv][col]) > 1e-10)) return null
            val tmp = m[col]; m[col] = m[piv]; m[piv] = tmp
            val t = rhs[col]; rhs[col] = rhs[piv]; rhs[piv] = t
            for (row in 0 until size) {
                if (row != col) {
                    val f = m[row][col] / m[col][col]
                    for (j in col until size) m[row][j] -= m[col][j] * f
                    rhs[row] -= f * rhs[col]
                }
            }
        }
        // After full Gauss-Jordan elimination the matrix is diagonal, so each unknown is its
        // right-hand side divided by its pivot.
        val v = DoubleArray(size) { rhs[it] / m[it][it] }
        // verify
        for (i in 0 until 3) {
            var s = 0.0; for (j in 0 until size) s += cols[j][i] * v[j]
            // Least squares always returns a best fit, so this check is what rejects subsets that
            // cannot make the target exactly.
            if (!(kotlin.math.abs(s - r[i]) < 10 * tol)) return null
        }
        for (i in 0 until size) if (!(v[i] >= -tol)) return null
        return v.map { maxOf(0.0, it) }
    }

    // Return one or more amount vectors for a chosen subset and keep fraction.
    // With <=3 groups there's a unique solution (square). With 4 groups
    // there's a one-parameter family spanned by the null space of the 3x4 system;
    // we return a sampled set so the caller can pick an order honouring every
    // supply's cascade limit.
    internal fun amountOptions(subset: List<Group>, k: Double, c: Context, samples: Int = 16): List<List<Double>> {
        // Three-by-three determinant of the columns a, b, d, used both for cofactors and for
        // Cramer's rule.
        fun det3(a: DoubleArray, b: DoubleArray, d: DoubleArray): Double =
            a[0] * (b[1] * d[2] - b[2] * d[1]) - b[0] * (d[2] * a[1] - d[1] * a[2]) + d[0] * (a[1] * b[2] - a[2] * b[1])

        // Up to three columns, the system has at most one exact solution, which amounts finds.
        if (subset.size <= 3) {
            val a = amounts(subset, k, c)
            return if (a != null) listOf(a) else emptyList()
        }
        if (subset.size != 4) return emptyList()
        val r = residual(k, c)
        val cols = cols(subset) // subset[i] -> column i = (o2, he, n2)
        // 3x4 system: one null-space vector. Pick it from the largest 3x3 minor.
        val idx = listOf(listOf(1, 2, 3), listOf(0, 2, 3), listOf(0, 1, 3), listOf(0, 1, 2))
        // Signed 3×3 minors, each leaving out column i. By cofactor expansion, Σ dets[i]·col_i =
        // 0, so dets is a null-space vector of the 3×4 system.
        val dets = (0 until 4).map { i ->
            val s = if (i % 2 == 0) 1.0 else -1.0
            s * det3(cols[idx[i][0]], cols[idx[i][1]], cols[idx[i][2]])
        }
        var best = 0
        for (i in 1 until 4) {
            if (kotlin.math.abs(dets[best]) < kotlin.math.abs(dets[i])) best = i
        }
        // All minors near zero means the columns span less than three dimensions, so least squares
        // is tried instead.
        if (!(kotlin.math.abs(dets[best]) > 1e-9)) {
            val a = amounts(subset, k, c) ?: return emptyList()
            return listOf(a)
        }
        // The largest minor is the best-conditioned 3×3 basis. Cramer's rule on it gives a
        // particular solution p whose left-out entry stays 0.
        val ix = idx[best]
        val d = det3(cols[ix[0]], cols[ix[1]], cols[ix[2]])
        val p = DoubleArray(4)
        for ((i, pos) in ix.withIndex()) {
            val rep = ix.map { cols[it] }.toMutableList()
            rep[i] = r
            p[pos] = det3(rep[0], rep[1], rep[2]) / d
        }
        // The family p + t·dets must stay nonnegative. Each positive dets[i] raises the lower
        // bound on t, and each negative one lowers the upper bound.
        var loT = Double.NEGATIVE_INFINITY
        var hiT = Double.POSITIVE_INFINITY
        for (i in 0 until 4) {
            if (kotlin.math.abs(dets[i]) < 1e-12) {
                // An entry the null vector cannot move must already be nonnegative.
                if (p[i] < -1e-9 * maxOf(1.0, c.nt)) return emptyList()
                continue
            }
            val root = -p[i] / dets[i]
            if (dets[i] > 0) loT = maxOf(loT, root) else hiT = minOf(hiT, root)
        }
        // Only a family bounded on both sides is sampled. An empty interval, or one open at either
        // end, gives no options.
        if (loT.isInfinite() || loT.isNaN() || hiT.isInfinite() || hiT.isNaN() || hiT < loT - 1e-12) {
            return emptyList()
        }
        // Returns steps+1 evenly spaced vectors including both ends: 16 samples give 17 vectors.
        // Tiny negatives from rounding are clipped to 0.
        val steps = maxOf(samples, 1)
        return (0..steps).map { s ->
            val t = loT + (hiT - loT) * s / steps
            (0 until 4).map { maxOf(0.0, p[it] + dets[it] * t) }
        }
    }

    // MARK: - Feasibility

    internal fun maxKeep(subset: List<Group>, c: Context): Double? {
        // Largest keep fraction k in [0, 1] at which the subset can still reach the target, or
        // null if none can. A k below 1 means part of the start gas must be drained first.
        fun ok(k: Double) = amountOptions(subset, k, c, samples = 1).isNotEmpty()
        if (ok(1.0)) return 1.0
        var hi = 1.0
        val guesses = mutableListOf(0.0)
        // Each guess is the k at which the kept amount of one component equals the target amount
        // of it. Example: n0 = 100 at 0.32 O2 and nt = 100 at 0.21 O2 gives 0.65625.
        for ((raw, tgt) in listOf(c.start.o2 to c.target.o2, c.start.he to c.target.he, c.start.n2 to c.target.n2)) {
            if (raw > 1e-9 && c.n0 > 0) {
                val root = c.nt * tgt / (c.n0 * raw)
                if (root > 0 && root < 1) guesses.add(root)
            }
        }
        // Needs some feasible lower bound before bisecting. Guesses are tried first (0 included),
        // then a 1/48 grid.
        var lo = guesses.firstOrNull { ok(it) }
            ?: (1 until 48).map { it.toDouble() / 48.0 }.firstOrNull { ok(it) }
            ?: return null
        // Fifty halvings of [lo, 1] shrink the interval below double precision. lo is always a k
        // that passed ok.
        repeat(50) {
            val mid = (lo + hi) / 2
            if (ok(mid)) lo = mid else hi = mid
        }
        return lo
    }

    // MARK: - Simulation

    private fun pureMixture(gas: Gas, n: Double) = GasBlender.Mixture(gas.o2 * n, gas.he * n, gas.n2 * n)
    /**
     * Adds n of gas to mixture a, split by the gas's fractions.
     */
    private fun plus(a: GasBlender.Mixture, gas: Gas, n: Double) =
        GasBlender.Mixture(a.o2 + gas.o2 * n, a.he + gas.he * n, a.n2 + gas.n2 * n)
    /**
     * Converts an amount into litres for cylinder volume vc, using a blender sized to that volume.
     */
    private fun litersFor(vc: Double, amount: Double) = GasBlender(model, temperatureC, vc).liters(amount)

    /** Outcome of simulating one recipe. */
    sealed class SimResult {
        // A complete plan that fills every group's planned amount.
        data class Ok(val plan: BlendPlan) : SimResult()
        // A group's supplies held enough gas, but pressure limits stopped delivery.
        data class Equalisation(val failure: EqualisationFailure) : SimResult()
        // A group's supplies ran out of gas.
        data class Shortage(val shortage: BlendShortage) : SimResult()
    }

    // Simulate one concrete (order, amounts) plan. Returns the plan, an
    // EqualisationFailure when a group holds enough gas but cannot deliver its
    // share, or a BlendShortage when the group runs out.
    internal fun simulate(
        p: BlendProblem, k: Double, order: List<Pair<Group, Double>>,
        c: Context, bySupplyList: Boolean = false
    ): SimResult {
        // Walks the supplies in fill order. Each one delivers as much of its group's remaining
        // amount as its pressure limit allows, and the loop stops at the first group still short
        // after its last supply.
        val blender = eos
        // The cylinder volume is floored at 0.1, here and in every volume ratio below, so
        // divisions never use zero.
        val vc = maxOf(p.cylinderVolume, 0.1)
        // Running cylinder content starts as the kept part of the start gas.
        var running = GasBlender.Mixture(c.n0 * k * c.start.o2, c.n0 * k * c.start.he, c.n0 * k * c.start.n2)
        // A before-gauge is recorded only when some gas must be drained (k < 1). It becomes the
        // plan's drain target.
        val beforeGauge: Double? = if (k < 0.999999999) blender.gauge(running) else null
        var beforeP = beforeGauge ?: p.startPressure
        val steps = mutableListOf<BlendPlanStep>()
        // Gas left in each tank, keyed by supply id. Tanks shared by several steps are drawn down
        // cumulatively.
        val tankLeft = mutableMapOf<String, Double>()
        for ((g, _) in order) for (s in g.supplies) if (!s.isCompressor) {
            tankLeft[s.id] = blender.amount(s.gas, s.pressure)
        }
        // Amounts below eps count as delivered in full.
        val eps = 1e-6 * maxOf(1.0, c.nt)
        // With a booster, a tank cannot be drawn below the booster's minimum suction pressure.
        val boosterFloor = if (p.booster) maxOf(0.0, p.boosterMinSuction) else 0.0

        // Flatten every supply in chosen-group order (each group's supplies
        // already in fill order).
        val flat = order.flatMapIndexed { gi, pair -> pair.first.supplies.map { gi to it } }
        // In supply-list mode the steps follow the user's list, using the first index of each id,
        // instead of group order.
        val stream: List<Pair<Int, BlendSupply>> = if (bySupplyList) {
            val pos = mutableMapOf<String, Int>()
            for ((i, s) in p.supplies.withIndex()) if (pos[s.id] == null) pos[s.id] = i
            flat.sortedBy { pos[it.second.id] }
        } else flat
        // Position in the stream of each group's last supply.
        val lastSlot = mutableMapOf<Int, Int>()
        // Later slots overwrite earlier ones, so each group maps to the stream position of its
        // last supply.
        for ((si, pair) in stream.withIndex()) lastSlot[pair.first] = si
        // Amount each group still has to deliver, starting from its planned share.
        val rem = order.map { it.second }.toMutableList()
        var added = 0.0
        val cascadeCount = IntArray(order.size)
        val lastDelivererByGroup = mutableMapOf<Int, BlendSupply>()

        // Each stream slot is one supply of group gi. The gauge after the step becomes the next
        // step's beforeP.
        for ((si, pair) in stream.withIndex()) {
            val (gi, s) = pair
            val g = order[gi].first
            val planned = order[gi].second
            val gas = g.gas
            var after = beforeP
            if (rem[gi] > eps) {
                val n: Double = if (s.isCompressor) {
                    // A compressor can push the cylinder only up to its own pressure setting.
                    largest(rem[gi]) { x -> blender.gauge(plus(running, gas, x)) <= s.pressure + 1e-9 }
                } else {
                    val left = tankLeft[s.id] ?: 0.0
                    // Ratio turns an amount added to the cylinder into the amount taken from the
                    // source tank. Example: a 12 L cylinder from a 50 L tank gives 0.24.
                    val ratio = vc / maxOf(s.volume, 0.1)
                    // Gauge of the source tank after giving x to the cylinder.
                    fun sourceGauge(x: Double) = blender.gauge(pureMixture(gas, left - x * ratio))
                    // A tank cannot give more than its group still needs or than it holds.
                    val upper = minOf(rem[gi], left / ratio)
                    if (p.booster) {
                        // A booster can push past the source pressure up to its maximum output,
                        // but only while the source stays above the suction floor.
                        largest(upper) { x ->
                            blender.gauge(plus(running, gas, x)) <= p.boosterMaxOutput + 1e-9 &&
                                sourceGauge(x) >= boosterFloor - 1e-9
                        }
                    } else {
                        // Plain equalisation: flow stops when the cylinder gauge reaches the
                        // source's falling gauge.
                        largest(upper) { x -> blender.gauge(plus(running, gas, x)) <= sourceGauge(x) + 1e-9 }
                    }
                }
                // Steps smaller than a thousandth of eps are skipped, so no zero-amount steps are
                // recorded.
                if (n > 0.001 * eps) {
                    cascadeCount[gi] += 1
                    // Remembers the last supply that actually delivered for each group, for naming
                    // a failure.
                    lastDelivererByGroup[gi] = s
                    // Source gauge before the step: null for compressors, and the raw pressure for
                    // a tank of non-finite pressure.
                    val srcBefore: Double? = if (s.isCompressor) null
                        else if (s.pressure.isFinite()) blender.gauge(pureMixture(gas, tankLeft[s.id]!!))
                        else s.pressure
                    if (!s.isCompressor) tankLeft[s.id] = tankLeft[s.id]!! - n * vc / maxOf(s.volume, 0.1)
                    running = plus(running, gas, n)
                    after = blender.gauge(running)
                    val srcAfter: Double? = if (s.isCompressor) null else blender.gauge(pureMixture(gas, tankLeft[s.id]!!))
                    steps.add(BlendPlanStep(
                        s.id, s.name, gas, s.isCompressor, after - beforeP, after,
                        running.gas, srcBefore, srcAfter, cascadeCount[gi], 0, litersFor(vc, n)
                    ))
                    // Only helium is summed, so the plan's total is the helium litres used.
                    added += gas.he * n
                    rem[gi] = rem[gi] - n
                }
            }

            // A group that still needs gas after its last supply has failed.
            if (lastSlot[gi] != si || !(rem[gi] > eps)) {
                // Not this group's last slot, or the group is already satisfied, so the fill moves
                // on.
                beforeP = after
                continue
            }
            // Gauge the cylinder would reach if the missing gas could still be added, reported in
            // the failure.
            val reachable = blender.gauge(plus(running, gas, rem[gi]))
            // Gas above the booster floor in all of the group's tanks, as a cylinder amount. A
            // compressor-fed group never runs short.
            val capacity: Double = if (g.supplies.any { it.isCompressor }) Double.POSITIVE_INFINITY else {
                var t = 0.0
                for (s2 in g.supplies) {
                    t += maxOf(0.0, blender.amount(s2.gas, s2.pressure) - blender.amount(s2.gas, boosterFloor)) *
                        maxOf(s2.volume, 0.1) / vc
                }
                t
            }
            // If the gas was there but could not flow, this is an equalisation failure; otherwise
            // it is a shortage of the missing amount.
            if (capacity >= planned - eps) {
                val cmp = g.supplies.lastOrNull { it.isCompressor }
                val limit = if (cmp != null) EqualisationFailure.Limit.compressor
                    else if (p.booster) EqualisationFailure.Limit.booster
                    else EqualisationFailure.Limit.equalisation
                // Names the compressor, else the last supply that delivered, else the group's last
                // supply.
                val name = cmp?.name ?: lastDelivererByGroup[gi]?.name ?: g.supplies.lastOrNull()?.name ?: ""
                val limitPressure = if (limit == EqualisationFailure.Limit.booster) p.boosterMaxOutput
                    else if (cmp != null) cmp.pressure
                    else g.supplies.maxOfOrNull { it.pressure } ?: 0.0
                // The failing step is reported one past the steps already made.
                return SimResult.Equalisation(EqualisationFailure(
                    limit,
                    steps.size + 1,
                    gas,
                    name,
                    reachable,
                    limitPressure,
                    after
                ))
            }
            val short = rem[gi]
            return SimResult.Shortage(BlendShortage(gas, blender.gauge(pureMixture(gas, short)), litersFor(vc, short), false))
        }

        // Show each step with its group's final cascade count.
        for (i in steps.indices) {
            for ((gi, pr) in order.withIndex()) {
                if (pr.first.supplies.any { it.id == steps[i].supplyID }) {
                    steps[i].cascadeCount = cascadeCount[gi]
                    break
                }
            }
        }

        // Reports each enabled tank's pressure after the plan. Tanks not used keep their pressure,
        // and minOf stops a recomputed gauge from exceeding the start.
        val remaining = mutableListOf<BlendSupplyRemaining>()
        for (s in p.supplies) {
            if (!s.enabled || s.isCompressor) continue
            val ta = tankLeft[s.id]
            val pr = if (ta != null) blender.gauge(pureMixture(s.gas, ta)) else s.pressure
            remaining.add(BlendSupplyRemaining(s.id, s.name, s.gas, s.pressure, minOf(s.pressure, pr)))
        }
        return SimResult.Ok(BlendPlan(
            p.startGas,
            p.startPressure,
            beforeGauge,
            steps,
            remaining,
            litersFor(vc, added)
        ))
    }

    // Largest x in [0, upper] with ok(x), found by bisection; 0 when ok(0) fails.
    private inline fun largest(upper: Double, ok: (Double) -> Boolean): Double {
        // Returns upper at once when it passes. Otherwise 60 halvings narrow to the boundary while
        // lo always passes. If ok(0) fails or upper ≤ 0, the result is 0.
        var lo = 0.0
        var hi = upper
        if (hi > 0.0 && ok(0.0)) {
            if (ok(hi)) return hi
            repeat(60) {
                val mid = (lo + hi) / 2
                if (ok(mid)) lo = mid else hi = mid
            }
        }
        return lo
    }

    /**
     * Combinatorial helpers used to pick group subsets and fill orders.
     */
    companion object {
        /**
         * All subsets of at most upTo items, in lexicographic index order, starting with the empty
         * one. Example with [A, B, C] and upTo 2: [], [A], [A,B], [A,C], [B], [B,C], [C].
         */
        fun <T> subsets(items: List<T>, upTo: Int): List<List<T>> {
            val out = mutableListOf<List<T>>(emptyList())
            fun go(from: Int, cur: List<T>) {
                for (i in from until items.size) {
                    val next = cur + items[i]
                    out.add(next)
                    if (next.size < upTo) go(i + 1, next)
                }
            }
            go(0, emptyList())
            return out
        }

        /**
         * All n! orderings, each element taken as head in turn. Four contributing groups give 24
         * orders.
         */
        fun <T> permutations(items: List<T>): List<List<T>> {
            if (items.size <= 1) return listOf(items)
            val out = mutableListOf<List<T>>()
            items.indices.forEach { i ->
                val head = items[i]
                val rest = items.toMutableList().also { it.removeAt(i) }
                permutations(rest).forEach { perm -> out.add(listOf(head) + perm) }
            }
            return out
        }
    }

    // MARK: - Strategy ordering

    private class Candidate(val plan: BlendPlan, val key: List<Double>, val pref: List<Int>, val inversions: Int)

    /**
     * Positions in list (the blendOrder-sorted groups) of each group used, sorted descending, as a
     * tie-breaker. A gas not found counts as position 0.
     */
    private fun preference(list: List<Group>, order: List<Pair<Group, Double>>): List<Int> {
        return order.map { pair -> list.indexOfFirst { it.gas == pair.first.gas }.let { if (it >= 0) it else 0 } }
            .sortedDescending()
    }

    // Pairs of groups out of rank order.
    internal fun inversions(order: List<Pair<Group, Double>>): Int {
        // Counts pairs with a higher rank before a lower one. Example: ranks [3, 0, 2] give 2.
        var n = 0
        for (i in order.indices) for (j in order.indices) {
            if (j > i && order[i].first.rank > order[j].first.rank) n += 1
        }
        return n
    }

    // Pairs of groups out of supply-list order.
    private fun listInversions(order: List<Pair<Group, Double>>): Int {
        // Same count using each group's first supply-list index.
        var n = 0
        for (i in order.indices) for (j in order.indices) {
            if (j > i && order[i].first.firstIndex > order[j].first.firstIndex) n += 1
        }
        return n
    }

    /**
     * Ranks by the scoring key first, then by preference, then by fewer rank inversions. On a full
     * tie the earlier candidate stays best in bestOf.
     */
    private fun better(a: Candidate, b: Candidate): Boolean {
        if (!lexEqual(a.key, b.key)) return lexPrecedes(a.key, b.key)
        if (a.pref != b.pref) return lexPrecedesInt(a.pref, b.pref)
        return a.inversions < b.inversions
    }

    private fun bestOf(list: List<Candidate>): Candidate? {
        if (list.isEmpty()) return null
        var best = list[0]
        for (i in 1 until list.size) if (better(list[i], best)) best = list[i]
        return best
    }

    /**
     * A plan with a drain target needs draining before filling.
     */
    private fun status(plan: BlendPlan): BlendSolution.Status =
        if (plan.drainTo == null) BlendSolution.Status.ready else BlendSolution.Status.needsDrain

    // MARK: - Full solve

    private class Attempt(val best: Candidate?, val failures: List<EqualisationFailure>, val shortages: List<BlendShortage>)

    /**
     * For each subset (or only the one at index only) and each amount vector, builds fill orders,
     * simulates them, and scores the plans that succeed. A probe returns at the first success and
     * only answers "possible or not" at this keep.
     */
    private fun attempt(
        amountSets: List<List<Group>>, solver: BlendSolver, c: Context,
        bySupplyList: Boolean, p: BlendProblem, supplyGases: List<Gas>, list: List<Group>,
        keep: Double, probe: Boolean = false, only: Int? = null
    ): Attempt {
        val candidates = mutableListOf<Candidate>()
        val failures = mutableListOf<EqualisationFailure>()
        val shortages = mutableListOf<BlendShortage>()
        for ((gi, subset) in amountSets.withIndex()) {
            if (only != null && only != gi) continue
            // Probes use fewer samples of the four-group family to keep bisection cheap.
            val options = solver.amountOptions(subset, keep, c, samples = if (probe) (if (bySupplyList) 8 else 4) else 16)
            for (a in options) {
                // Groups with a negligible amount are dropped from the order.
                val contributing = subset.zip(a).filter { it.second > 1e-9 * maxOf(1.0, c.nt) }
                // In supply-list mode every chosen group must contribute, so the user's list is
                // honoured exactly.
                if (bySupplyList && contributing.size < subset.size) continue
                val orders: List<List<Pair<Group, Double>>> = when {
                    bySupplyList -> listOf(contributing.sortedBy { it.first.firstIndex })
                    // Auto order tries every permutation, fewest rank inversions first.
                    p.autoOrder -> permutations(contributing).sortedBy { solver.inversions(it) }
                    else -> {
                        val ascending = contributing.sortedBy { it.first.firstIndex }
                        // Manual order tries the list order first, then other permutations in
                        // rising list-inversion count.
                        listOf(ascending) + permutations(ascending).filter { listInversions(it) > 0 }.sortedBy { listInversions(it) }
                    }
                }
                for (ord in orders) {
                    val result = solver.simulate(p, keep, ord, c, bySupplyList)
                    when (result) {
                        is SimResult.Ok -> {
                            val plan = result.plan
                            // Helium litres from pure-helium steps only.
                            val helium = rounded(plan.steps.filter { it.gas.he > 0.99 }.sumOf { it.liters })
                            val delivered = supplyGases.map { g ->
                                -rounded(plan.steps.filter { it.gas == g }.sumOf { it.liters } * 10.0) / 10.0
                            }
                            val stepCount = plan.steps.size.toDouble()
                            val key: List<Double> = when (p.effectiveStrategy) {
                                BlendStrategy.custom -> delivered + listOf(helium, stepCount)
                                BlendStrategy.leastHelium -> listOf(helium, stepCount)
                                BlendStrategy.simplest -> listOf(stepCount, helium)
                            }
                            // Counts tank steps that ended above the tank's starting gauge by more
                            // than 0.05. It is added as the last key entry.
                            val compressorCapped = plan.steps.count {
                                !it.isCompressor && (it.sourceBefore ?: Double.POSITIVE_INFINITY) < it.pressureAfter - 0.05
                            }.toDouble()
                            candidates.add(Candidate(plan, key + compressorCapped, preference(list, ord), solver.inversions(ord)))
                            if (probe) return Attempt(candidates.first(), failures, shortages)
                            // In manual order, the first order that works for an amount vector is
                            // the one kept.
                            if (!p.autoOrder) break
                        }
                        is SimResult.Equalisation -> failures.add(result.failure)
                        is SimResult.Shortage -> shortages.add(result.shortage)
                    }
                }
            }
        }
        return Attempt(bestOf(candidates), failures, shortages)
    }

    /**
     * Builds a shortage result. Repeated reports for one gas keep the largest bar value.
     */
    private fun shortageSolution(
        solver: BlendSolver, p: BlendProblem, groups: List<Group>, c: Context, shortages: List<BlendShortage>
    ): BlendSolution {
        // keep the largest shortage per gas
        val dedup = mutableListOf<BlendShortage>()
        for (s in shortages) {
            val i = dedup.indexOfFirst { it.gas == s.gas }
            if (i >= 0) { if (s.bar > dedup[i].bar) dedup[i] = s } else dedup.add(s)
        }
        // A helium shortage computed over all groups replaces any per-group helium-bearing entries
        // and is listed first.
        val heShort = solver.heliumShortage(p, groups, c)
        if (heShort != null) {
            dedup.removeAll { it.gas.he > 0.001 }
            dedup.add(0, heShort)
        }
        return BlendSolution(BlendSolution.Status.shortage, null, null, null, dedup)
    }

    /**
     * Turns the attempts for a keep fraction into a BlendSolution: a plan, a drain-needing plan,
     * an equalisation failure or a shortage.
     */
    private fun solveOrders(
        amountSets: List<List<Group>>, solver: BlendSolver, c: Context,
        keeps: List<Double?>, p: BlendProblem, supplyGases: List<Gas>,
        list: List<Group>, groups: List<Group>, keep: Double, bySupplyList: Boolean
    ): BlendSolution {
        if (bySupplyList) {
            // Each subset is tried on its own, at its own keep fraction.
            val feasible = mutableListOf<Candidate>()
            val failures = mutableListOf<EqualisationFailure>()
            val shortages = mutableListOf<BlendShortage>()
            var drainTo: Double? = null
            // Subsets with no feasible keep (null) are skipped.
            for ((i, k) in keeps.withIndex()) {
                if (k == null) continue
                val r = attempt(amountSets, solver, c, true, p, supplyGases, list, k, only = i)
                if (r.best != null) {
                    feasible.add(r.best)
                    continue
                }
                failures.addAll(r.failures)
                shortages.addAll(r.shortages)
                // Only an equalisation failure that disappears with a full drain (keep 0) is worth
                // bisecting.
                if (r.failures.isNotEmpty() && attempt(amountSets, solver, c, true, p, supplyGases, list, 0.0, true, i).best != null) {
                    // bisect the keep fraction down to one that works
                    var lo = 0.0
                    var hi: Double = k
                    // Fourteen halvings narrow the keep to k/16384. Example: k = 0.8 gives about
                    // 5e-5.
                    repeat(14) {
                        val mid = (lo + hi) / 2
                        if (attempt(amountSets, solver, c, true, p, supplyGases, list, mid, true, i).best != null) lo = mid else hi = mid
                    }
                    attempt(amountSets, solver, c, true, p, supplyGases, list, lo, only = i).best?.let {
                        // With draining allowed the lower-keep plan is offered; otherwise only the
                        // highest pressure it would drain to is reported.
                        if (p.allowDrain) {
                            feasible.add(it)
                        } else {
                            val d = it.plan.drainTo
                            if (d != null) drainTo = maxOf(drainTo ?: 0.0, d)
                        }
                    }
                }
            }
            val best = bestOf(feasible)
            if (best != null) return BlendSolution(status(best.plan), best.plan, best.plan.drainTo)
            val failure = failures.firstOrNull()
            // Equalisation is reported when there are no shortages, or when a drain would have
            // resolved it.
            if (failure != null && (shortages.isEmpty() || drainTo != null)) {
                return BlendSolution(BlendSolution.Status.equalisation, null, drainTo, failure)
            }
            return shortageSolution(solver, p, groups, c, shortages)
        }

        val r = attempt(amountSets, solver, c, false, p, supplyGases, list, keep)
        val failures = r.failures
        val shortages = r.shortages
        val best = r.best
        if (best != null) return BlendSolution(status(best.plan), best.plan, best.plan.drainTo)
        if (p.allowDrain) {
            // Other subsets' keep fractions below the best one are tried from highest down, so the
            // least draining comes first.
            for (k in keeps.filterNotNull().toSet().filter { it < keep - 1e-9 }.sortedDescending()) {
                val b = attempt(amountSets, solver, c, false, p, supplyGases, list, k).best
                if (b != null) return BlendSolution(status(b.plan), b.plan, b.plan.drainTo)
            }
        }
        // As in the supply-list path: bisect only when a full drain makes the failure go away.
        if (failures.isNotEmpty() && attempt(amountSets, solver, c, false, p, supplyGases, list, 0.0, true).best != null) {
            var lo = 0.0
            var hi = keep
            repeat(14) {
                val mid = (lo + hi) / 2
                if (attempt(amountSets, solver, c, false, p, supplyGases, list, mid, true).best != null) lo = mid else hi = mid
            }
            val b = attempt(amountSets, solver, c, false, p, supplyGases, list, lo).best
            val drainTo = b?.plan?.drainTo
            // A plan with a drain target becomes needsDrain when draining is allowed, and
            // otherwise an equalisation result carrying that drain pressure.
            if (b != null && drainTo != null) {
                if (p.allowDrain) {
                    return BlendSolution(BlendSolution.Status.needsDrain, b.plan, drainTo)
                }
                return BlendSolution(BlendSolution.Status.equalisation, null, drainTo, failures.firstOrNull())
            }
        }
        val failure = failures.firstOrNull()
        if (failure != null && shortages.isEmpty()) {
            return BlendSolution(BlendSolution.Status.equalisation, null, null, failure)
        }
        return shortageSolution(solver, p, groups, c, shortages)
    }

    /**
     * Only ready and needsDrain results carry a usable plan.
     */
    private fun isFeasible(s: BlendSolution) = s.status == BlendSolution.Status.ready || s.status == BlendSolution.Status.needsDrain

    private fun pressureLimit(p: BlendProblem): Double {
        // Upper search bound for higher pressures: the highest enabled supply, the booster output
        // when one is used, and never below the target. The 300.0 default applies when no supply
        // is enabled.
        val supplyMax = p.supplies.filter { it.enabled }.map { it.pressure }.maxOrNull() ?: 300.0
        return maxOf(if (p.booster) maxOf(supplyMax, p.boosterMaxOutput) else supplyMax, p.targetPressure)
    }

    /**
     * Nearest whole-number target pressure, above or below the current one, that solves. The
     * downward search stops at 1 bar.
     */
    fun nearestPressure(p: BlendProblem, downward: Boolean): Pair<Double, BlendPlan>? {
        val cap = pressureLimit(p)
        val candidates = mutableListOf<Double>()
        if (downward) {
            var x = roundedDown(p.targetPressure - 1)
            while (x >= 1) { candidates.add(x); x -= 1 }
        } else {
            var x = roundedUp(p.targetPressure + 1)
            while (x <= cap) { candidates.add(x); x += 1 }
        }
        // Test every 10th candidate, then step through the last ten in 1 bar
        // steps to the first feasible one.
        var start = 0
        var coarseHit = -1
        val coarseStep = 10
        // The coarse pass solves only indices 0, 10, 20, … until one works.
        for (i in 0 until candidates.size step coarseStep) {
            if (nearestPressurePlan(solver = this, p = p, pressure = candidates[i]) != null) {
                coarseHit = i
                break
            }
        }
        // With no coarse hit, the tail after the last coarse index is checked. Example: 25
        // candidates test 0, 10, 20, then 15 through 24.
        if (coarseHit == -1 && candidates.isNotEmpty() && (candidates.size - 1) % coarseStep != 0) {
            start = maxOf(0, candidates.size - coarseStep)
            for (i in start until candidates.size) {
                nearestPressurePlan(solver = this, p = p, pressure = candidates[i])?.let { return candidates[i] to it }
            }
            return null
        }
        if (coarseHit == -1) return null
        // The hit at coarseHit is feasible. The nine candidates just before it, closer to the
        // target, are tried first so the nearest one wins.
        var k = maxOf(0, coarseHit - coarseStep + 1)
        while (k <= coarseHit) {
            nearestPressurePlan(solver = this, p = p, pressure = candidates[k])?.let { return candidates[k] to it }
            k += 1
        }
        return null
    }

    /**
     * Solves the problem at another target pressure without computing alternatives.
     */
    private fun nearestPressurePlan(solver: BlendSolver, p: BlendProblem, pressure: Double): BlendPlan? {
        val sub = p.copy(targetPressure = pressure)
        val s = solver.solveCore(sub)
        return if (solver.isFeasible(s)) s.plan else null
    }

    // Alternatives to offer for an unsolved problem; the first feasible one is
    // marked as recommended.
    fun alternatives(p: BlendProblem, s: BlendSolution): List<BlendAlternative> {
        // Solvable problems get no alternatives.
        val out = mutableListOf<BlendAlternative>()
        when (s.status) {
            BlendSolution.Status.ready, BlendSolution.Status.needsDrain -> return emptyList()

            // Equalisation: in manual order suggest the least-helium order as a
            // reordering, allowing a drain, another pressure and a booster.
            BlendSolution.Status.equalisation -> {
                if (!p.autoOrder) {
                    // Solving with leastHelium finds an order that works, which is then written
                    // back into the supply list.
                    val least = solveCore(p.copy(strategy = BlendStrategy.leastHelium))
                    val plan = least.plan
                    if (isFeasible(least) && plan != null) {
                        val ids = plan.steps.map { it.supplyID }
                        // Sorts supplies by the first step that uses their gas, then by their own
                        // first step. Unused supplies go last, and sortedWith is stable, so ties
                        // keep list order.
                        val reordered = p.supplies.sortedWith(compareBy<BlendSupply>(
                            { plan.steps.indexOfFirst { st -> st.gas == it.gas }.takeIf { it >= 0 } ?: Int.MAX_VALUE },
                            { ids.indexOf(it.id).takeIf { idx -> idx >= 0 } ?: Int.MAX_VALUE }
                        ))
                        val q = p.copy(supplies = reordered)
                        out.add(BlendAlternative(BlendAlternative.Kind.Reorder(plan.steps.map { it.gas }.distinct()), q, plan))
                    }
                }
                // Offered only when the failure reported a drain pressure that would help.
                if (!p.allowDrain && s.drainTo != null) {
                    val q = p.copy(allowDrain = true)
                    val drained = solveCore(q)
                    val plan = drained.plan
                    if (isFeasible(drained) && plan != null) {
                        out.add(BlendAlternative(BlendAlternative.Kind.AllowDrain(drained.drainTo ?: 0.0), q, plan))
                    }
                }
                // Always adds a pressure entry, either the nearest lower one that solves or the
                // current pressure with no plan.
                out.add(pressureOrCurrent(p, true))
                if (!p.booster) {
                    out.add(boosterAlternative(p))
                }
            }

            // shortage: a lower pressure, less helium when helium is short, a booster.
            BlendSolution.Status.shortage -> {
                pressureAlternative(p, true)?.let { out.add(it) }
                // Less helium is offered only when the target has helium and a helium-bearing gas
                // is short.
                if (p.targetGas.he > 0.001 && s.shortages.any { it.gas.he > 0.001 }) {
                    lessHeliumAlternative(p)?.let { out.add(it) }
                }
                if (!p.booster) {
                    out.add(boosterAlternative(p))
                }
            }

            // No subset could reach the mix, so nearby mixes are suggested.
            BlendSolution.Status.unreachable -> {
                out.addAll(reachableGasAlternatives(p))
            }
            BlendSolution.Status.cannotDrain -> {
                closestGasAlternative(p)?.let { out.add(it) }
                val drained = p.copy(allowDrain = true)
                val ds = solveCore(drained)
                val dp = if (isFeasible(ds)) ds.plan else null
                // The drain entry is always added, even when it has no plan, with the pressure
                // from the drained solve, else from this result, else 0.
                out.add(BlendAlternative(BlendAlternative.Kind.AllowDrain(ds.drainTo ?: s.drainTo ?: 0.0), drained, dp))
                out.add(pressureOrCurrent(p, false))
            }
        }
        // The first alternative marked feasible becomes the recommended one.
        val first = out.indexOfFirst { it.feasible }
        if (first >= 0) {
            out[first] = out[first].copy(recommended = true)
        }
        return out
    }

    private fun pressureAlternative(p: BlendProblem, downward: Boolean): BlendAlternative? {
        val np = nearestPressure(p, downward) ?: return null
        return BlendAlternative(BlendAlternative.Kind.Pressure(np.first), p.copy(targetPressure = np.first), np.second)
    }

    /**
     * Falls back to the unchanged pressure with no plan, so callers always get an entry.
     */
    private fun pressureOrCurrent(p: BlendProblem, downward: Boolean): BlendAlternative =
        pressureAlternative(p, downward)
            ?: BlendAlternative(BlendAlternative.Kind.Pressure(p.targetPressure), p, null)

    private fun boosterAlternative(p: BlendProblem): BlendAlternative {
        val q = p.copy(booster = true)
        val s = solveCore(q)
        return BlendAlternative(BlendAlternative.Kind.Booster, q, if (isFeasible(s)) s.plan else null)
    }

    /**
     * Lowers the target helium one whole percent at a time, keeping O2, and returns the first mix
     * that solves.
     */
    fun lessHeliumAlternative(p: BlendProblem): BlendAlternative? {
        val o2 = rounded(p.targetGas.o2 * 100).toInt()
        val he = rounded(p.targetGas.he * 100).toInt()
        val blender = eos

        // Plan for the target with less helium, unless helium is still short.
        fun plan(heTry: Int): BlendPlan? {
            val trial = p.copy(targetGas = Gas.trimix(o2.toDouble(), heTry.toDouble()))
            // The context is rebuilt for the trial mix so the helium check uses its amounts.
            val c = Context(
                blender.amount(trial.startGas, maxOf(0.0, trial.startPressure)),
                blender.amount(trial.targetGas, maxOf(0.0, trial.targetPressure)),
                trial.startGas, trial.targetGas
            )
            // Mixes still short of helium are skipped without a full solve.
            if (heliumShortage(trial, groups(trial), c) != null) return null
            val s = solveCore(trial)
            return if (isFeasible(s)) s.plan else null
        }

        for (heTry in he - 1 downTo 0) {
            val plan = plan(heTry)
            if (plan != null) {
                val trial = p.copy(targetGas = Gas.trimix(o2.toDouble(), heTry.toDouble()))
                return BlendAlternative(BlendAlternative.Kind.ClosestGas(trial.targetGas), trial, plan)
            }
        }
        return null
    }

    // Walk outward from the requested mix (He ring, then O2 ring) and collect the
    // first feasible mix on each axis.
    fun reachableGasAlternatives(p: BlendProblem): List<BlendAlternative> {
        // Percent values of the target, as whole numbers for Gas.trimix.
        val o2Home = rounded(p.targetGas.o2 * 100).toInt()
        val heHome = rounded(p.targetGas.he * 100).toInt()

        fun tryAt(o2: Int, he: Int): BlendAlternative? {
            // Rejects mixes without oxygen, with negative helium, or over 100%.
            if (o2 < 1 || he < 0 || o2 + he > 100) return null
            val trial = p.copy(targetGas = Gas.trimix(o2.toDouble(), he.toDouble()))
            val s = solveCore(trial)
            val plan = s.plan
            if (isFeasible(s) && plan != null) {
                return BlendAlternative(BlendAlternative.Kind.ClosestGas(trial.targetGas), trial, plan)
            }
            return null
        }

        val out = mutableListOf<BlendAlternative>()
        // Helium ring: richer then leaner at each distance, stopping at the first mix that solves.
        heRing@ for (d in 1..100) {
            for (heTry in listOf(heHome + d, heHome - d)) {
                val alt = tryAt(o2Home, heTry)
                if (alt != null) {
                    out.add(alt)
                    break@heRing
                }
            }
        }
        for (d in 1..100) {
            for (o2Try in listOf(o2Home + d, o2Home - d)) {
                val alt = tryAt(o2Try, heHome) ?: continue
                // The O2 ring adds one more mix unless it matches the one already found.
                if (out.any { it.id == alt.id }) continue
                out.add(alt)
                return out
            }
        }
        return out
    }

    // Walk outward on each axis (He ring then O2 ring) and return the first mix
    // within the 100% budget whose plan is ready; else the best top-up mix.
    fun closestGasAlternative(p: BlendProblem): BlendAlternative? {
        val o2Home = rounded(p.targetGas.o2 * 100).toInt()
        val heHome = rounded(p.targetGas.he * 100).toInt()

        fun tryAt(o2: Int, he: Int): BlendAlternative? {
            // Unlike reachableGasAlternatives, a 0% O2 mix is allowed here, but only plans needing
            // no drain count.
            if (o2 < 0 || he < 0 || o2 + he > 100) return null
            val trial = p.copy(targetGas = Gas.trimix(o2.toDouble(), he.toDouble()))
            val s = solveCore(trial)
            val plan = s.plan
            if (s.status == BlendSolution.Status.ready && plan != null) {
                return BlendAlternative(BlendAlternative.Kind.ClosestGas(trial.targetGas), trial, plan)
            }
            return null
        }

        // Only the first mix found across both rings is returned, helium side first.
        for (d in 1..100) {
            for (heTry in listOf(heHome + d, heHome - d)) {
                tryAt(o2Home, heTry)?.let { return it }
            }
        }
        for (d in 1..100) {
            for (o2Try in listOf(o2Home + d, o2Home - d)) {
                tryAt(o2Try, heHome)?.let { return it }
            }
        }
        var best: Pair<BlendAlternative, Double>? = null
        // Otherwise scores the mix each enabled supply would give by topping up the start gas, by
        // squared distance to the target. Example: 0.25/0.30 against 0.21/0.35 scores 0.0016 +
        // 0.0025 = 0.0041.
        for (supply in p.supplies) {
            if (!supply.enabled) continue
            val top = eos.topUp(p.startGas, p.startPressure, supply.gas, p.targetPressure)
            val trial = p.copy(targetGas = top)
            val s = solveCore(trial)
            val plan = s.plan
            if (s.status == BlendSolution.Status.ready && plan != null) {
                val score = (top.o2 - p.targetGas.o2).pow(2.0) + (top.he - p.targetGas.he).pow(2.0)
                if (best == null || score < best.second) {
                    best = BlendAlternative(BlendAlternative.Kind.ClosestGas(top), trial, plan) to score
                }
            }
        }
        if (best != null) return best.first
        // The last resort is the ideal-gas closest achievable mix, topped with air, rounded to
        // whole percents.
        val far = GasBlender(GasModel.ideal)
            .closestAchievable(p.startGas, p.startPressure, p.targetGas, p.targetPressure, Gas.air, false)
        return tryAt(rounded(far.o2 * 100).toInt(), rounded(far.he * 100).toInt())
    }

    /**
     * Plan only, without the alternatives search.
     */
    fun plan(p: BlendProblem): BlendPlan? = solveCore(p).plan

    fun solve(p: BlendProblem): BlendSolution {
        val s = solveCore(p)
        // Alternatives are computed only here. The searches above call solveCore, so they never
        // recurse into alternatives.
        s.alternatives = alternatives(p, s)
        return s
    }

    /**
     * Full solve: amounts from the equation of state, groups, subsets of up to four (three
     * equations plus one free direction), and the largest keep per subset.
     */
    fun solveCore(p: BlendProblem): BlendSolution {
        val blender = eos
        // Negative pressures count as empty.
        val n0 = blender.amount(p.startGas, maxOf(0.0, p.startPressure))
        val nt = blender.amount(p.targetGas, maxOf(0.0, p.targetPressure))
        val c = Context(n0, nt, p.startGas, p.targetGas)
        val list = groups(p)
        val sets = subsets(list, 4)
        val keeps = sets.map { subset -> maxKeep(subset, c) }
        val maxK = keeps.filterNotNull().maxOrNull()
        // No subset can reach the target at any keep, so this reports missing gases if any, else
        // the reachable range.
        if (maxK == null) {
            val shortages = missingGases(p, list)
            return if (shortages.isNotEmpty()) BlendSolution(BlendSolution.Status.shortage, null, null, null, shortages)
                   else BlendSolution(BlendSolution.Status.unreachable, reach = reach(p, list))
        }
        // Even the best subset needs draining, which is not allowed. The result gives the gauge
        // the start gas would have to be drained to.
        if (maxK < 0.999999999 && !p.allowDrain) {
            val g = blender.gauge(GasBlender.Mixture(
                c.n0 * maxK * p.startGas.o2, c.n0 * maxK * p.startGas.he, maxK * c.n0 * p.startGas.n2
            ))
            return BlendSolution(BlendSolution.Status.cannotDrain, null, g, null, excess = excess(p, c))
        }
        // Groups in Gas.blendOrder order. The preference tie-breaker scores each order against
        // this ranking.
        val ordered = list.sortedWith(Comparator { x, y ->
            if (Gas.blendOrder(x.gas, y.gas)) -1 else if (Gas.blendOrder(y.gas, x.gas)) 1 else 0
        })
        val supplyGases = mutableListOf<Gas>()
        // Distinct supply gases in list order, used for the custom strategy's per-gas delivery
        // key.
        for (s in p.supplies) {
            if (s.enabled && !supplyGases.contains(s.gas)) supplyGases.add(s.gas)
        }
        if (p.autoOrder) {
            return solveOrders(sets, this, c, keeps, p, supplyGases, ordered, list, maxK, bySupplyList = false)
        }
        // Manual order first tries the user's supply sequence. If that fails, a free order that
        // works is returned, marked as reordered with the failure that caused it.
        val bySupply = solveOrders(sets, this, c, keeps, p, supplyGases, ordered, list, maxK, bySupplyList = true)
        if (!isFeasible(bySupply)) {
            val free = solveOrders(sets, this, c, keeps, p, supplyGases, ordered, list, maxK, bySupplyList = false)
            if (isFeasible(free)) {
                free.reorderedBecause = bySupply.failure
                free.reordered = true
                return free
            }
        }
        return bySupply
    }

    // MARK: - Diagnostics

    internal fun heliumShortage(p: BlendProblem, list: List<Group>, c: Context): BlendShortage? {
        // Compares the helium the target needs, beyond what the kept start gas can supply, with
        // the helium all tanks can give above the booster floor. It returns the missing amount, or
        // null.
        if (!(c.target.he > 0.001)) return null
        // A compressor-fed helium source is treated as unlimited.
        val hasHe = list.any { it.gas.he > 0.001 && it.supplies.any { s -> s.isCompressor } }
        if (hasHe) return null
        val blender = eos
        val vc = maxOf(p.cylinderVolume, 0.1)
        val boosterFloor = if (p.booster) maxOf(0.0, p.boosterMinSuction) else 0.0
        // Start helium counts only up to the target's helium.
        val endN = if (c.start.he > 0) minOf(c.n0 * c.start.he, c.nt * c.target.he) else 0.0
        val need = c.nt * c.target.he - endN
        var offered = 0.0
        val dry = mutableListOf<String>()
        for (g in list) {
            if (!(g.gas.he > 0.001)) continue
            for (s in g.supplies) {
                val avail = maxOf(0.0, blender.amount(s.gas, s.pressure) - blender.amount(s.gas, boosterFloor))
                // With a booster, tanks already at or below the suction floor are listed as dry.
                if (avail <= 0 && p.booster) dry.add(s.name)
                // Tank amounts are scaled by volume relative to the cylinder and weighted by
                // helium fraction. Example: a 50 L tank feeding a 12 L cylinder counts 50/12 of
                // its free amount.
                offered += avail * maxOf(s.volume, 0.1) / vc * s.gas.he
            }
        }
        val short = need - offered
        // Shortfalls below a millionth of the target amount are ignored.
        if (!(short > maxOf(1.0, c.nt) * 1e-6)) return null
        return BlendShortage(
            Gas.helium, blender.gauge(GasBlender.Mixture(0.0, short, 0.0)), litersFor(vc, short),
            false, dry, if (dry.isEmpty()) 0.0 else boosterFloor
        )
    }

    /**
     * Explains an unreachable target by gases no group can supply. Quantities are partial
     * pressures, fraction × target pressure.
     */
    private fun missingGases(p: BlendProblem, gs: List<Group>): List<BlendShortage> {
        val target = p.targetGas
        val shortages = mutableListOf<BlendShortage>()
        // Helium is needed when the target holds more than the start gas would still give at the
        // target pressure. Example: 0.20 He at 100 bar for 0.30 He at 200 bar gives 0.10 < 0.30.
        val needHe = target.he > p.startGas.he * minOf(1.0, p.startPressure / maxOf(p.targetPressure, 1.0)) + 1e-6
        if (needHe && gs.none { it.gas.he > 0.001 }) {
            shortages.add(BlendShortage(Gas.helium, target.he * p.targetPressure, 0.0, true))
        }
        // Any nitrogen-bearing group means nitrogen is not missing.
        if (gs.any { it.gas.n2 > 0.001 }) return shortages
        if (target.n2 > 0.001) {
            shortages.add(BlendShortage(Gas.air, target.n2 * p.targetPressure, 0.0, true))
        }
        return shortages
    }

    /**
     * Range of O2 fractions reachable at the target's helium by mixing any two endmembers (group
     * gases plus a non-empty start gas), and the span of their helium fractions.
     */
    internal fun reach(p: BlendProblem, list: List<Group>): BlendReach {
        val endmembers = list.map { it.gas }.toMutableList()
        if (p.startPressure > 0) endmembers.add(p.startGas)
        val he = p.targetGas.he
        var oLo = Double.POSITIVE_INFINITY
        var oHi = Double.NEGATIVE_INFINITY
        for (i in endmembers.indices) {
            // j starts at i, so an endmember already at the target helium adds its own O2.
            for (j in i until endmembers.size) {
                val g1 = endmembers[i]
                val g2 = endmembers[j]
                // O2 fractions on the line between two gases at the target's helium
                val o2s: List<Double> = if (kotlin.math.abs(g1.he - g2.he) < 1e-9) {
                    if (kotlin.math.abs(g1.he - he) < 1e-6) listOf(g1.o2, g2.o2) else emptyList()
                } else {
                    // Weight of g1 on the line that hits the target helium. Example: pure helium
                    // with air at 0.35 He gives w = 0.35 and O2 = 0.65 × 0.21 = 0.1365.
                    val w = (he - g2.he) / (g1.he - g2.he)
                    if (w >= -1e-9 && w <= 1.000000001) listOf(g1.o2 * w + (1 - w) * g2.o2) else emptyList()
                }
                for (o in o2s) {
                    oLo = minOf(oLo, o)
                    oHi = maxOf(oHi, o)
                }
            }
        }
        // Null when no pair reaches the target helium.
        val o = if (oLo <= oHi) DoubleRange(oLo, oHi) else null
        val hes = endmembers.map { it.he }
        return BlendReach(p.targetGas, o, DoubleRange(hes.minOrNull() ?: 0.0, hes.maxOrNull() ?: 0.0))
    }

    /**
     * Finds the component whose start partial pressure most exceeds the target's, which is why
     * draining is needed, with the lowest fraction of it that adding gas alone can reach.
     */
    private fun excess(p: BlendProblem, c: Context): BlendExcess? {
        var worst: Triple<BlendExcess.Component, Double, Double>? = null
        for ((comp, have, need) in listOf<Triple<BlendExcess.Component, Double, Double>>(
            Triple(BlendExcess.Component.helium, p.startGas.he * p.startPressure, p.targetGas.he * p.targetPressure),
            Triple(BlendExcess.Component.oxygen, p.startGas.o2 * p.startPressure, p.targetGas.o2 * p.targetPressure),
            Triple(BlendExcess.Component.nitrogen, p.startGas.n2 * p.startPressure, p.targetGas.n2 * p.targetPressure)
        )) {
            val diff = have - need
            // Compares have − need in bar. Example: 0.50 O2 at 100 bar against 0.21 at 200 bar
            // gives an oxygen excess of 50 − 42 = 8.
            if (worst == null || diff > worst.second - worst.third) worst = Triple(comp, have, need)
        }
        val w = worst ?: return null
        // No component in excess means no excess to report.
        if (!(w.second - w.third > 0.0)) return null
        val oldComp = when (w.first) {
            BlendExcess.Component.helium -> p.startGas.he
            BlendExcess.Component.oxygen -> p.startGas.o2
            else -> p.startGas.n2
        }
        // The minimum fraction is the amount of that component in the start gas relative to the
        // whole target amount, capped at 1.
        val minFraction = if (c.nt > 0) minOf(1.0, c.n0 * oldComp / c.nt) else 1.0
        return BlendExcess(w.first, w.second, w.third, minFraction)
    }
}

/*
 * Moves pressure data between blend supplies and tanks, matching by tankID and passing
 * non-cylinder supplies through unchanged. syncingCylinders refreshes cylinder supplies from their
 * tanks, and tanksAfterBlend writes their pressures onto tank copies. Small helpers pick a best
 * element and compare lists lexicographically with exact equality.
 */
/**
 * 返回副本：气瓶型供气按 tanks 中对应气瓶刷新成分、压力和容积；
 * 目标气瓶本身、无 tankID 或已找不到对应气瓶的供气一律禁用。
 */
fun BlendProblem.syncingCylinders(tanks: List<Tank>, target: String?): BlendProblem {
    val p = copy()
    val blendSupplies = supplies.map { supply ->
        when (supply.kind) {
            BlendSupply.Kind.cylinder -> {
                val tId = supply.tankID
                val cyl = if (tId != null && tId != target) tanks.firstOrNull { it.id == tId } else null
                if (cyl == null) {
                    supply.copy(enabled = false)
                } else {
                    // Keeps the supply's id and enabled flag, takes gas, pressure and volume from
                    // the tank, and resets outletC to its default.
                    BlendSupply(cyl, supply.id, supply.enabled)
                }
            }
            else -> supply
        }
    }
    p.supplies = blendSupplies
    return p
}

fun tanksAfterBlend(tanks: List<Tank>, supplies: List<BlendSupply>, date: Long = nowMillis()): List<Tank> {
    val result = tanks.map { it.copy() }.toMutableList()
    for (source in supplies) {
        if (source.kind != BlendSupply.Kind.cylinder) continue
        val tankID = source.tankID ?: continue
        val idx = result.indexOfFirst { it.id == tankID }
        if (idx < 0) continue
        // Clamp to zero and round to one decimal place.
        val target = (max(0.0, source.pressure) * 10).rounded() / 10
        // A tank with no filledPressure counts as holding its working pressure.
        val current = result[idx].filledPressure ?: result[idx].workingPressure
        // Writes only on a real change, so a tank already at the target keeps its modifiedAt; if
        // several supplies name one tank, the last one wins.
        if (abs(current - target) > 0.05) {
            result[idx].filledPressure = target
            result[idx].modifiedAt = date
        }
    }
    return result
}

/**
 * Keeps the current best unless better(x, best) is true, so ties go to the earliest element; an
 * empty list gives null.
 */
fun <T> List<T>.minBy(better: (T, T) -> Boolean): T? {
    if (isEmpty()) return null
    var best = this[0]
    for (i in 1 until size) {
        val x = this[i]
        if (better(x, best)) best = x
    }
    return best
}

/** Plain lexicographic `<` on double lists. */
fun lexPrecedes(a: List<Double>, b: List<Double>): Boolean {
    val n = minOf(a.size, b.size)
    for (i in 0 until n) {
        if (a[i] < b[i]) return true
        if (b[i] < a[i]) return false
    }
    // When all shared elements are equal, the shorter list precedes, so equal lists give false.
    return a.size < b.size
}

fun lexEqual(a: List<Double>, b: List<Double>): Boolean {
    if (a.size != b.size) return false
    for (i in a.indices) if (a[i] != b[i]) return false
    return true
}

/** Plain lexicographic `<` on int lists. */
fun lexPrecedesInt(a: List<Int>, b: List<Int>): Boolean {
    val n = minOf(a.size, b.size)
    for (i in 0 until n) {
        if (a[i] < b[i]) return true
        if (b[i] < a[i]) return false
    }
    return a.size < b.size
}
