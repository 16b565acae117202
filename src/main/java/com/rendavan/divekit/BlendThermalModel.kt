/*
 * Simulates the gas and wall temperatures of a tank being filled, drained or left to rest, and
 * turns them into pressure gauge readings. step() is the core: it advances a ThermalState in
 * chunks of at most one second using ideal-gas mole counts, an energy balance for the gas, and
 * wall heat exchange with the gas and with ambient air. gauge(), settled() and gasTemperature()
 * convert between settled pressure, gas temperature and reading, the last two by bisection over
 * gauge(). The fill, drain, trajectory and cooling queries all call step() repeatedly and read the
 * result with gauge(). The nullable hIn and outletC are mutable tuning overrides that every step()
 * call reads.
 */
package com.rendavan.divekit

import com.rendavan.divekit.BlendSolver.Context
import com.rendavan.divekit.BlendSolver.Group
import com.rendavan.divekit.BlendSolver.SimResult
import kotlin.math.E
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

/** Gauge reading and time of a fill or drain that stops at a pressure, with the state it ends in. */
data class StopResult(val reading: Double, val minutes: Double, val state: ThermalState)

/** Live tank thermal model. */
data class BlendThermalModel(
    var tank: ThermalTank,
    var gasModel: GasModel = GasModel.gerg2008,
    var ambientC: Double = 20.0,
    var cooling: CoolingMode = CoolingMode.air,
    var heatFactor: Double = 1.0,
    var coolFactor: Double = 1.0,
) {
    /**
     * When set, this fixed inside coefficient times the inner area replaces the insideH
     * correlation in step().
     */
    var hIn: Double? = null
    /**
     * Inflow temperature offset above ambient in °C, used only while filling without a source
     * pressure for the throttling table.
     */
    var outletC: Double = 0.0

    /** Copy that also carries the non-constructor tuning values. */
    fun copyModel(): BlendThermalModel {
        // Data-class copy() carries only constructor properties, so the two body properties are
        // assigned by hand.
        val model = copy()
        model.hIn = hIn
        model.outletC = outletC
        return model
    }

    /** State with gas and wall at ambient temperature. */
    fun rested(settled: Double, gas: Gas): ThermalState = ThermalState(settled, gas, ambientC, ambientC)

    /** Gauge reading for a state; near-empty tanks read their settled pressure. */
    fun gauge(s: ThermalState): Double {
        // The negated comparison also sends NaN here, so readings at or below 0.01 bar skip the
        // solver.
        if (!(s.settled > 0.01)) return s.settled
        return BlendSolver(gasModel, ambientC).warmedGauge(s.gas, s.settled, toC = s.gasC)
    }

    /** Settled pressure that gives `fromReading` at gas temperature `gasC`, by bisection. */
    fun settled(fromReading: Double, gas: Gas, gasC: Double): Double {
        // The upper bound is twice the reading plus 10 bar, e.g. 410 for a reading of 200, and 60
        // halvings shrink that to far below any useful precision; this assumes the gauge rises
        // with settled pressure.
        var hi = maxOf(fromReading * 2.0 + 10.0, 10.0)
        var lo = 0.0
        repeat(60) {
            val mid = (lo + hi) / 2.0
            if (gauge(ThermalState(mid, gas, gasC, gasC)) < fromReading) lo = mid else hi = mid
        }
        return (lo + hi) / 2.0
    }

    /** Gas temperature at which `settled` shows `reading` on the gauge, by bisection. */
    fun gasTemperature(settled: Double, gas: Gas, reading: Double): Double {
        // The search spans ambient −60 °C to +250 °C, so a reading outside that range gives a
        // result pinned near one end.
        var hi = ambientC + 250.0
        var lo = ambientC - 60.0
        repeat(60) {
            val mid = (lo + hi) / 2.0
            if (gauge(ThermalState(settled, gas, mid, mid)) < reading) lo = mid else hi = mid
        }
        return (lo + hi) / 2.0
    }

    /** Advances the gas and wall temperatures in one-second chunks while filling, draining or resting. */
    fun step(
        s0: ThermalState,
        adding: Gas? = null,
        rate: Double = 0.0,
        minutes: Double,
        limit: Double = Double.POSITIVE_INFINITY,
        sourcePressure: Double? = null,
    ): ThermalState {
        // Only this copy is mutated and returned, never s0.
        val s = s0.copy()
        // Negative minutes become zero, so no chunk runs and the copy comes back unchanged.
        val total = maxOf(minutes, 0.0) * 60.0
        val aIn = tank.innerArea
        val hOut = cooling.hOut * coolFactor * tank.area
        val mc = tank.heatCapacity
        val amb = ambientC + 273.15
        // Draining stops at a finite limit, never below zero.
        val drainFloor = if (limit.isFinite()) maxOf(limit, 0.0) else 0.0
        // The throttling table is built once per call, and only when both the added gas and the
        // source pressure are known.
        val table = if (adding != null && sourcePressure != null) {
            Throttling.table(adding, sourcePressure, amb)
        } else null
        var elapsed = 0.0
        while (elapsed < total - 1e-9) {
            // Inflow temperature in kelvin; the table is indexed by settled pressure scaled to the
            // current gas temperature in absolute terms, e.g. 200 bar settled with gas at 50 °C
            // and ambient at 20 °C gives about 220.9.
            val kOut = if (table != null) {
                table.outletKelvin(
                    (s.settled + UnitConstants.atm) * (s.gasC + 273.15) / amb - UnitConstants.atm,
                )
            } else if (adding != null) {
                amb + outletC
            } else amb
            // The last chunk takes the remainder, e.g. 90.5 s runs ninety 1 s chunks and then 0.5
            // s.
            val chunk = minOf(1.0, total - elapsed)
            val tG = s.gasC + 273.15
            val tW = s.wallC + 273.15
            // Moles before this chunk, always counted at ambient temperature, so settled pressure
            // is a proxy for gas amount.
            val n0 = moles(s.settled)
            var dnIn = 0.0
            var inflowGas: Gas = s.gas
            // Pressure rises by rate bar per minute, e.g. rate 30 adds 0.5 bar per 1 s chunk,
            // clamped to limit.
            if (adding != null && rate > 0 && s.settled < limit - 1e-9) {
                val targetPressure = minOf(limit, s.settled + rate * chunk / 60.0)
                dnIn = moles(targetPressure) - n0
                // The new mix is weighted by the moles held before the chunk and the moles added
                // in it.
                s.gas = blend(s.gas, n0, adding, dnIn)
                s.settled = targetPressure
                inflowGas = adding
            }
            // Taken after blending, so the gas heat capacity reflects the new mix.
            val cv0 = cv(s.gas)
            val cvIn = cv(inflowGas)
            // A negative rate drains down to drainFloor and makes dnIn negative; the fill block
            // above never runs for a negative rate.
            if (rate < 0 && s.settled > drainFloor + 1e-9) {
                val t = maxOf(drainFloor, s.settled + rate * chunk / 60.0)
                dnIn = moles(t) - n0
                s.settled = t
            }
            // Incoming moles bring enthalpy (cv+R)·kOut and displace internal energy cv·tG, while
            // leaving moles remove R·tG per mole, which cools the gas; heatFactor scales both
            // terms.
            val convIn = if (dnIn > 0) heatFactor * (((cvIn + R) * kOut - cvIn * tG) * dnIn)
            else if (dnIn < 0) heatFactor * (R * tG * dnIn) else 0.0
            // The jet term is included only while filling, with molar flow dnIn per second of
            // chunk.
            val wallConductance = hIn?.let { it * aIn }
                ?: insideH(s.gas, n0, tank, tG, tW, if (dnIn > 0) inflowGas else null, if (dnIn > 0) dnIn / chunk else 0.0) * aIn
            // The 1e-6 mol floor keeps the denominator below nonzero for an empty tank.
            val C0 = maxOf(n0 + dnIn, 1e-6) * cv0
            val Cw = wallConductance * chunk
            // The implicit update weights the gas and wall temperatures by C0 and Cw, so gas
            // exchange alone cannot carry the gas past the wall temperature; with C0 equal to Cw
            // and no inflow, the gas lands midway.
            val tGasNext = (tG * C0 + convIn + Cw * tW) / (C0 + Cw)
            s.gasC = tGasNext - 273.15
            // Explicit wall update: heat gained from the already-updated gas, minus loss to
            // ambient through hOut, divided by the wall heat capacity.
            val dWall = (wallConductance * (tGasNext - tW) - (tW - amb) * hOut) * chunk / mc
            s.wallC = tW + dWall - 273.15
            elapsed += chunk
        }
        return s
    }

    internal fun moles(settled: Double): Double {
        // Ideal-gas n = PV/RT with absolute bar to Pa and litres to m³, e.g. 200 bar in 12 L at 20
        // °C is about 99.1 mol; negative pressure counts as zero gauge.
        return (maxOf(settled, 0.0) + UnitConstants.atm) * 1e5 * tank.volume / 1000.0 / ((ambientC + 273.15) * R)
    }

    private fun blend(gas: Gas, n0: Double, added: Gas, dnIn: Double): Gas {
        val total = n0 + dnIn
        // Mole-weighted O2 and He fractions of old gas plus added gas.
        return Gas((gas.o2 * n0 + added.o2 * dnIn) / total, (gas.he * n0 + added.he * dnIn) / total)
    }

    /** Gauge reading when filling stops at `to`. */
    fun stopReading(
        from: ThermalState,
        adding: Gas,
        to: Double,
        rate: Double,
        sourcePressure: Double? = null,
    ): StopResult {
        // Floor avoids an infinite no-progress loop.
        val minutes = maxOf(0.0, to - from.settled) / maxOf(rate, 0.1)
        // Passing to as the limit clamps the final chunk to exactly that pressure.
        val state = step(from, adding, rate, minutes, to, sourcePressure)
        return StopResult(gauge(state), minutes, state)
    }

    /** Gauge reading when a fill to `to` takes `seconds`. */
    fun liveStopReading(
        from: ThermalState,
        adding: Gas,
        to: Double,
        seconds: Double,
        sourcePressure: Double? = null,
    ): Double =
        stopReading(from, adding, to, fillRate(abs(to - from.settled), seconds / 60.0), sourcePressure).reading

    /** Shortest fill duration in seconds whose stop reading stays within `to * factor`, by bisection. */
    fun fillHoldSeconds(
        from: ThermalState,
        adding: Gas,
        to: Double,
        sourcePressure: Double? = null,
        factor: Double = fillHoldFactor,
        minSeconds: Double = minOperationSeconds,
        maxSeconds: Double,
    ): Double {
        // For example, to 200 with factor 1.1 accepts readings up to 220 bar.
        val target = to * factor
        val declaredMax = maxOf(minSeconds, maxSeconds)
        fun ok(seconds: Double) = liveStopReading(from, adding, to, seconds, sourcePressure) <= target

        // The two endpoint checks and the bisection assume a longer fill never reads higher; the
        // loop stops once the bracket is within 0.5 s.
        if (ok(minSeconds)) return minSeconds
        if (!ok(declaredMax)) return declaredMax
        var low = minSeconds
        var high = declaredMax
        while (high - low > 0.5) {
            val mid = (low + high) / 2.0
            if (ok(mid)) high = mid else low = mid
        }
        return minOf(high.roundedUp(), declaredMax)
    }

    /** Gauge reading when draining stops at `to`. */
    fun drainReading(from: ThermalState, to: Double, rate: Double): StopResult {
        val minutes = maxOf(0.0, from.settled - to) / maxOf(rate, 0.1)
        // The drain rate is negated for step() and floored at 0.1 bar/min, matching the duration
        // computed above.
        val state = step(from, null, -maxOf(rate, 0.1), minutes, to)
        return StopResult(gauge(state), minutes, state)
    }

    /** (elapsed min, state) trajectory. */
    fun trajectory(
        from: ThermalState,
        adding: Gas? = null,
        rate: Double = 0.0,
        minutes: Double,
        limit: Double = Double.POSITIVE_INFINITY,
        sourcePressure: Double? = null,
        every: Double = 0.25,
    ): List<Pair<Double, ThermalState>> {
        // The list starts with time 0 paired with the unchanged starting state.
        val out = mutableListOf(0.0 to from)
        var t = 0.0
        var state = from
        while (t < minutes - 1e-9) {
            // For example, 1.1 minutes at the default spacing yields four 0.25 steps and then one
            // of 0.1.
            val dt = minOf(every, minutes - t)
            state = step(state, adding, rate, dt, limit, sourcePressure)
            t += dt
            out.add(t to state)
        }
        return out
    }

    /** Minutes of resting until the gauge reads at most `atMost`, scanned in quarter minutes and refined by
     *  bisection; null if the settled pressure is not below `atMost` or `limit` minutes pass first. */
    fun minutesUntilGauge(atMost: Double, from: ThermalState, limit: Double = 120.0): Double? {
        if (gauge(from) <= atMost) return 0.0
        // Resting only moves the reading toward settled pressure, so a target at or below settled
        // is treated as unreachable.
        if (!(from.settled < atMost)) return null
        var t = 0.0
        var state = from
        while (t < limit) {
            val next = step(state, minutes = 0.25)
            if (gauge(next) <= atMost) {
                var lo = 0.0
                var hi = 0.25
                // Eight halvings from the last quarter-minute state narrow the crossing to about
                // 0.001 minute.
                repeat(8) {
                    val mid = (lo + hi) / 2
                    if (gauge(step(state, minutes = mid)) <= atMost) hi = mid else lo = mid
                }
                return t + hi
            }
            t += 0.25
            state = next
        }
        return null
    }

    /** Minutes of resting until the gauge excess over settled pressure falls to 1/e, capped at 240. */
    fun coolingTau(from: ThermalState): Double {
        val settled = from.settled
        val excess = gauge(from) - settled
        var t = 0.0
        // An excess of at most 0.05 bar, or NaN, counts as already cooled.
        if (!(excess > 0.05)) return 0.0
        var state = from
        while (t < 240.0) {
            state = step(state, minutes = 0.5)
            t += 0.5
            // For example, a 10 bar excess ends once it falls to about 3.68 bar, checked every
            // half minute.
            if (gauge(state) - settled <= excess / E) return t
        }
        return t
    }

    companion object {
        /**
         * Molar gas constant in J/(mol·K).
         */
        const val R = 8.314462618

        const val fillHoldFactor = 1.1

        const val minOperationSeconds = 10.0

        /** Inlet bore diameter. */
        const val inletBore = 0.003

        /**
         * Rate in bar per minute with amount floored at 0.1 bar and time at 10 s, e.g. 50 bar in 2
         * minutes gives 25, while 50 bar in 5 s uses 1/6 minute and gives 300.
         */
        fun fillRate(adding: Double, minutes: Double): Double =
            maxOf(0.1, adding) / maxOf(minutes, 10.0 / 60.0)

        /** Controller promise: +25% buffer with floors. */
        fun expectedFillRate(last: Double?): Double =
            last?.let { maxOf(it * 1.25, 1.0) } ?: 100.0

        /**
         * Same 25% buffer and 1.0 floor as expectedFillRate, with 50 when there is no previous
         * drain rate.
         */
        fun expectedDrainRate(last: Double?): Double =
            last?.let { maxOf(it * 1.25, 1.0) } ?: 50.0

        /** Sanity ceiling. */
        fun fillHoldCap(adding: Double, rate: Double): Double =
            maxOf(minOperationSeconds, abs(adding) * 0.75 / maxOf(rate, 0.1) * 60.0)

        /** Inside heat-transfer coefficient: natural convection `Nu = 0.104·Ra^0.352` plus the inlet jet
         *  `Nu = 0.56·Re^0.67`, floored at 2. */
        internal fun insideH(
            g: Gas,
            moles: Double,
            tank: ThermalTank,
            gasK: Double,
            wallK: Double,
            inflow: Gas? = null,
            molesPerSecond: Double = 0.0,
        ): Double {
            data class Props(val molar: Double, val k: Double, val mu: Double)

            fun insideHProps(gas: Gas): Props {
                /**
                 * Nitrogen is the remainder of the mix, never negative.
                 */
                val n2 = maxOf(0.0, 1 - gas.o2 - gas.he)
                /**
                 * Molar mass in kg/mol.
                 */
                val molar = (32.0 * gas.o2 + 28.013 * n2 + 4.0026 * gas.he) / 1000.0
                /**
                 * Mix conductivity is the mean of the mole-weighted arithmetic and harmonic
                 * averages of the component values.
                 */
                val k = (gas.o2 * .0266 + n2 * .0259 + gas.he * .155 +
                    1 / (gas.o2 / .0266 + n2 / .0259 + gas.he / .155)) / 2.0
                val mu = gas.o2 * .0000206 + n2 * .0000178 + gas.he * .0000199
                return Props(molar, k, mu)
            }

            val len = tank.innerLength
            val props = insideHProps(g)
            val dT = abs(gasK - wallK)
            var nu = 0.0
            // Natural convection contributes only with a temperature difference, gas in the tank
            // and a positive volume.
            if (dT > 1e-6 && moles > 0 && tank.volume > 0) {
                // Density in kg/m³ from the gas mass over the volume converted from litres.
                val rho = props.molar * moles / (tank.volume / 1000.0)
                // Specific heat per kilogram from the molar cp = cv + R.
                val cp = (cv(g) + R) / props.molar
                // Rayleigh number with ideal-gas expansion at the mean of gas and wall temperature
                val ra = 2.0 / (gasK + wallK) * 9.81 * dT * len.pow(3.0) * rho * rho * cp / (props.mu * props.k)
                nu = .104 * ra.pow(.352)
            }
            if (inflow != null && molesPerSecond > 0) {
                val inflowProps = insideHProps(inflow)
                // The mass flow is split evenly across tank.count tanks before computing each jet.
                val mDot = inflowProps.molar * molesPerSecond / tank.count
                val re = 4.0 * mDot / (inflowProps.mu * (PI * inletBore))
                nu += .56 * re.pow(.67)
            }
            // h = Nu·k/L, with 2 as the minimum coefficient.
            return maxOf(2.0, nu * props.k / len)
        }

        /** Molar heat capacity at constant volume, J/(mol·K): helium monatomic, the rest diatomic. */
        internal fun cv(g: Gas): Double = (1.5 * g.he + 2.5 * (1 - g.he)) * R
    }
}

/*
 * Searches for a fill plan that brings a cylinder from its start gas toward a target mix using at
 * most three source gases. It splits the moles to add among the sources by grid search, simulates
 * that split and rescales the added amount until the simulated pressure lands on target.
 */
fun BlendSolver.closest(q: BlendProblem, gases: List<Gas>): BlendPlan? {
    val ctx = Context(eos.amount(q.startGas, max(0.0, q.startPressure)), eos.amount(q.targetGas, max(0.0, q.targetPressure)), q.startGas, q.targetGas)
    val orderedSources = mutableListOf<Gas>()
    for (gas in gases) if (gas !in orderedSources) orderedSources.add(gas)
    val available = groups(q)
    // One group per source gas, in the order the gases were given.
    val ready = orderedSources.mapNotNull { gas -> available.firstOrNull { it.gas == gas } }
    // No plan without a usable source, with more than three sources (the split search covers at
    // most three), or when the target holds no more gas than the start.
    if (ready.isEmpty() || ready.size > 3 || ctx.nt <= ctx.n0) return null
    var moles = ctx.nt - ctx.n0
    var result = closestPlan(ready, this, q, ctx, moles)
    repeat(6) {
        val final = result ?: return null
        if (abs(final.finalPressure - q.targetPressure) < 1E-2) return result
        // Rescales by the ratio of the two pressures, each offset by 1.01325. For example, a
        // target of 200 and a result of 190 multiply moles by about 1.052.
        moles *= (q.targetPressure + UnitConstants.atm) / (final.finalPressure + UnitConstants.atm)
        result = closestPlan(ready, this, q, ctx, moles)
    }
    return result
}

private fun closestSplit(
    ctx: Context,
    groups: List<Group>,
    liveMoles: Double,
): List<Double> {
    val targetOxygen = ctx.nt * ctx.target.o2 - ctx.n0 * ctx.start.o2
    val targetHelium = ctx.nt * ctx.target.he - ctx.n0 * ctx.start.he
    fun cost(split: List<Double>): Double {
        val oxygen = groups.zip(split).sumOf { (group, moles) -> group.gas.o2 * moles }
        val helium = groups.zip(split).sumOf { (group, moles) -> group.gas.he * moles }
        // The oxygen error is weighted four times the helium error.
        val oxygenResidual = oxygen - targetOxygen
        val heResidual = helium - targetHelium
        return oxygenResidual * oxygenResidual * 4 + heResidual * heResidual
    }

    return when (groups.size) {
        1 -> listOf(liveMoles)
        // Two sources try 2001 evenly spaced shares of liveMoles. Three try every split on a 1/200
        // grid summing to liveMoles.
        2 -> (0..2000).map { liveMoles * it / 2000.0 }.map { listOf(it, liveMoles - it) }.minBy(::cost)
        else -> (0..200).flatMap { first -> (0..(200 - first)).map { second ->
            listOf(liveMoles * first / 200.0, liveMoles * second / 200.0, liveMoles * (200 - first - second) / 200.0)
        } }.minBy(::cost)
    }
}

private fun closestPlan(groups: List<Group>, solver: BlendSolver, q: BlendProblem, ctx: Context, moles: Double): BlendPlan? {
    // Shares of 1e-9 or less are dropped, so simulate only sees sources that add gas. A failed
    // simulation yields null.
    val guess = groups.zip(closestSplit(ctx, groups, moles)).filter { it.second > 1e-9 }
    if (guess.isEmpty()) return null
    return (solver.simulate(q, 1.0, guess, ctx) as? SimResult.Ok)?.plan
}
