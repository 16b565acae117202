/*
 * Solves a saved dive plan into a PlanComputation and splits the resulting gas use across its
 * tanks. compute applies the contingency and derives the effective settings and GF from gfSource
 * and settings, then builds a planner with makePlanner. An open-circuit plan is solved twice: the
 * first pass sizes the buddy reserve, and the second runs against a gas supply with that reserve
 * held back. A rebreather plan is solved on the loop, then bailoutScan runs a bailout at every
 * bottom minute and keeps the one with the longest time to surface. supply, allocate and
 * gasVolumeWarnings form the gas chain: supply feeds the planner, allocate turns usage into
 * per-tank needs, and gasVolumeWarnings compares those needs per gas.
 */
package com.rendavan.divekit

import kotlin.math.min

/**
 * Plan solving: effective settings, gas supply, bailout scans and tank allocation.
 */
object PlanCalculator {

    /** The profile with the plan's GF overrides applied (the profile itself when nothing is overridden). */
    fun gfSource(plan: SavedPlan, params: DiveProfile): DiveProfile {
        val baseFromProfile = (plan.gfLowOverride == null && plan.gfHighOverride == null)
        val boFromProfile = (plan.boGfLowOverride == null && plan.boGfHighOverride == null)
        // With no overrides, callers get the same params instance back, not a copy.
        if (baseFromProfile && boFromProfile) return params
        // Overrides are written onto a copy, so the caller's profile keeps its own GF pairs.
        var prof = params.copy()
        if (!baseFromProfile) {
            // Each override replaces only its own half; the other half keeps the profile's value.
            fun overridden(pair: GFPair) = GFPair(plan.gfLowOverride ?: pair.low, plan.gfHighOverride ?: pair.high)
            prof.gfAir = overridden(params.gfAir)
            prof.gfNormoxic = overridden(params.gfNormoxic)
            prof.gfHypoxic = overridden(params.gfHypoxic)
        }
        if (!boFromProfile) {
            // The bailout pair follows the same per-half rule: a low override of 40 on a profile
            // bailout of 30/80 gives 40/80.
            prof.gfBailout = GFPair(plan.boGfLowOverride ?: params.gfBailout.low, plan.boGfHighOverride ?: params.gfBailout.high)
        }
        return prof
    }

    /** The planner (new instance), wired with the plan's switch overrides and deco setpoint depth. */
    fun makePlanner(p: SavedPlan, settings: PlannerSettings, residual: DiveResidual?): DivePlanner {
        val pl = DivePlanner(settings, residual)
        pl.switchOverrides = p.switchOverrides
        pl.decoSetpointDepth = p.decoSetpointDepth
        return pl
    }

    /** The effective settings + GF pair for a plan. */
    fun settings(plan: SavedPlan, params: DiveProfile, base: PlannerSettings): Pair<PlannerSettings, GFPair> {
        val effective = gfSource(plan, params)
        // Picks the GF pair from the overridden profile for the bottom gas, or for air when no
        // bottom gas is set.
        val gf = effective.gf(plan.bottomGas ?: Gas.air)
        val s = params.applied(base, gf)
        // The water type always comes from the profile, replacing whatever the base settings
        // carried.
        s.environment = s.environment.copy(water = params.water)
        return Pair(s, gf)
    }

    /** A full plan solve. Throws [PlannerError] (NoLevels / DecoTooLong / InvalidGas /
     *  NoBailoutGas) on invalid input. [contingency] overlays a scratch copy of the plan
     *  (see [SavedPlan.applying]); the saved plan is never mutated. */
    @Throws(
        PlannerError.DecoTooLong::class,
        PlannerError.InvalidGas::class,
        PlannerError.NoBailoutGas::class,
        PlannerError.NoLevels::class,
    )
    fun compute(
        saved: SavedPlan, params: DiveProfile, base: PlannerSettings,
        contingency: Contingency = Contingency.Standard,
        stressRMV: Double = 30.0, stressMinutes: Double = 5.0, residual: DiveResidual? = null,
        includeBailout: Boolean = true,
    ): PlanComputation {
        val p = saved.applying(contingency)
        val (settings, gf) = settings(p, params, base)
        val planner = makePlanner(p, settings, residual)
        // A plan without a bottom gas is reported as NoLevels, before any solving.
        val bottomGas = p.bottomGas ?: throw PlannerError.NoLevels
        // Every level is breathed on the bottom gas.
        val levels = p.levels.map { DiveLevel(it.depth, it.minutes, bottomGas) }

        return when (p.circuit) {
            PlanCircuit.openCircuit -> {
                val deco = p.otherTanks.map { it.decoGas(settings.maxPPO2Deco) }
                // This first pass runs before gasSupply is assigned, and is used here only to size
                // the buddy reserve.
                val noReserve = planner.plan(levels, deco, BreathingMode.OpenCircuit)
                // Buddy reserve on the bottom gas is held back from the supply, then the plan is re-run.
                val reserve = if (params.buddyReserve) {
                    buddyReserve(
                        noReserve,
                        settings.environment,
                        params.clampedValues().buddyRMV,
                    )
                } else {
                    0.0
                }
                // Example: two bottom-gas tanks with 2000 L available each and a 600 L reserve
                // give a supply of 3400 L for that gas.
                planner.gasSupply = supply(p.ocTanks, bottomGas to reserve)
                val plan = planner.plan(levels, deco, BreathingMode.OpenCircuit)
                // The same reserve goes to allocate, which adds it back into each bottom-gas
                // tank's need as its buddy share.
                PlanComputation(plan, gf, allocate(plan.gasUsage, p.ocTanks, plan, bottomGas to reserve), null, null)
            }
            PlanCircuit.rebreather -> {
                val plan = planner.plan(levels, emptyList(), p.mode, p.decoMode)
                val bailTanks = p.effectiveBailoutTanks
                if (p.activeBailoutMachine != null && includeBailout) { // a selected RB bailout machine, over OC bailout
                    // A machine bailout passes no tanks and sets toMachine. The scan always has at
                    // least one entry, so the longest time to surface is the worst case kept.
                    val best = bailoutScan(
                        p,
                        plan,
                        planner,
                        params,
                        emptyList(),
                        true,
                        stressRMV,
                        stressMinutes,
                    ).maxByOrNull { it.timeToSurface }
                    // A machine bailout has no tank allocation.
                    PlanComputation(plan, gf, emptyList(), best, best?.time)
                } else if (bailTanks.isNotEmpty() && includeBailout) {
                    val best = bailoutScan(
                        p,
                        plan,
                        planner,
                        params,
                        bailTanks,
                        false,
                        stressRMV,
                        stressMinutes,
                    ).maxByOrNull { it.timeToSurface }
                    // Tanks are allocated from the worst-case bailout plan's usage, with no buddy
                    // reserve.
                    PlanComputation(plan,
                        gf,
                        best?.let { allocate(it.plan.gasUsage, bailTanks, it.plan) } ?: emptyList(),
                        best,
                        best?.time)
                } else {
                    // Reached when bailout is switched off or there is neither a machine nor
                    // bailout tanks.
                    PlanComputation(plan, gf, emptyList(), null, null)
                }
            }
        }
    }

    /**
     * Totals the available gas per gas, counting a negative availability as zero. keep is taken
     * only from a gas already present, floored at zero: 1500 L minus a 2000 L keep leaves 0 L.
     */
    fun supply(
        tanks: List<PlanTank>,
        keep: Pair<Gas, Double>? = null,
    ): Map<Gas, Double> {
        val out = mutableMapOf<Gas, Double>()
        for (t in tanks) {
            val g = t.tank.gas
            out[g] = (out[g] ?: 0.0) + maxOf(0.0, t.available)
        }
        if (keep != null) {
            val (g, r) = keep
            out[g]?.let { out[g] = maxOf(0.0, it - r) }
        }
        return out
    }

    /** Bailout scan at every whole minute of the bottom runtime. */
    @Throws(PlannerError.DecoTooLong::class, PlannerError.NoBailoutGas::class)
    fun bailoutScan(
        p: SavedPlan,
        plan: DivePlan,
        planner: DivePlanner,
        params: DiveProfile,
        tanks: List<PlanTank>,
        toMachine: Boolean = false,
        stressRMV: Double,
        stressMinutes: Double,
    ): List<BailoutResult> {
        // Each minute is clamped by min so no bailout point passes the bottom runtime. If
        // roundedUp turns 22.4 into 23, minute 23 runs at 22.4. A zero runtime still gives one
        // point, at 0.
        val maxWhole = roundedUp(plan.bottomRuntime).toInt()
        val range = 1..maxOf(1, maxWhole)
        return range.map { m ->
            bailout(
                p,
                plan,
                planner,
                params,
                min(m.toDouble(), plan.bottomRuntime),
                tanks,
                toMachine,
                stressRMV,
                stressMinutes,
            )
        }
    }

    @Throws(PlannerError.DecoTooLong::class, PlannerError.NoBailoutGas::class)
    fun bailout(
        p: SavedPlan,
        plan: DivePlan,
        planner: DivePlanner,
        params: DiveProfile,
        at: Double,
        tanks: List<PlanTank>,
        toMachine: Boolean,
        stressRMV: Double,
        stressMinutes: Double,
    ): BailoutResult {
        // Shadows the parameter, so the settings and setpoint changes below go to the copy and not
        // the caller's planner.
        val planner = planner.copy()
        planner.settings.rmvBottom = params.rmvBottom
        planner.settings.rmvDeco = params.rmvDeco
        // Open-circuit bailout picks its deco gases under the profile's bailout PPO2 limit. A
        // machine bailout keeps the planner's limit.
        if (!toMachine) planner.settings.maxPPO2Deco = params.clampedValues().bailoutMaxPPO2
        val s = planner.settings
        // Bailout always uses the bailout GF pair, with the plan's bailout overrides applied.
        val gf = gfSource(p, params).gfBailout
        val machine = p.activeBailoutMachine
        // A bailout diluent tank takes precedence over the machine's loop tank.
        val loopGas = p.bailoutDiluent?.tank?.gas ?: machine?.loopTank?.gas
        // Without a machine or a loop gas, a toMachine request falls through to the open-circuit
        // branch using the given tanks.
        return if (toMachine && machine != null && loopGas != null) {
            // Only a cc machine keeps a deco setpoint depth; other kinds clear it.
            planner.decoSetpointDepth =
                if (machine.kind == ProfileKind.cc) machine.effectiveDecoSetpointDepth else null
            planner.bailout(
                plan,
                at,
                emptyList(),
                loopGas,
                machine.breathingMode(p.effectiveBailoutSetpoint),
                if (machine.kind == ProfileKind.cc) BreathingMode.ClosedCircuit(p.effectiveBailoutDecoSetpoint) else null,
                gf,
                stressRMV,
                stressMinutes,
            )
        } else {
            // Bailout supply holds nothing back for a buddy.
            planner.gasSupply = supply(tanks)
            val deco = tanks.map { it.decoGas(s.maxPPO2Deco) }
            planner.bailout(plan, at, deco, gf = gf, stressRMV = stressRMV, stressMinutes = stressMinutes)
        }
    }

    /** Buddy gas: the gas for the ascent from the end of the bottom phase up to the first deco stop,
     *  including gas switches deeper than the first stop. */
    fun buddyReserve(plan: DivePlan, env: DiveEnvironment, rmv: Double): Double {
        // Deco starts at the first stop beginning at or after the bottom runtime, within 1e-9. A
        // non-deco dive uses infinity, so every ascent after the bottom counts.
        val decoStartRuntime = if (plan.isDecoDive) {
            plan.segments.firstOrNull {
                it.kind == SegmentKind.stop && it.startRuntime >= plan.bottomRuntime - 1e-9
            }?.startRuntime ?: Double.POSITIVE_INFINITY
        } else Double.POSITIVE_INFINITY
        val firstStopDepth = if (plan.isDecoDive) plan.firstStopDepth ?: 0.0 else 0.0

        var reserve = 0.0
        for (segment in plan.segments) {
            // Skips segments that begin before the end of the bottom phase or end after deco
            // starts.
            if (
                segment.startRuntime < plan.bottomRuntime - 1e-9 ||
                segment.runtime > decoStartRuntime + 1e-9
            ) {
                continue
            }
            val reserveSegment = when (segment.kind) {
                SegmentKind.ascent -> true
                // A gas switch counts only when it happens deeper than the first stop, 1e-6
                // tolerance.
                SegmentKind.gasSwitch -> segment.startDepth > firstStopDepth + 1e-6
                else -> false
            }
            if (reserveSegment) {
                // Uses the mean of start and end pressure. If those are 5 and 3 bar, 2 minutes at
                // 20 L/min adds 160 L.
                val pAvg = (env.pressure(segment.startDepth) + env.pressure(segment.endDepth)) / 2
                reserve += segment.minutes * rmv * pAvg
            }
        }
        return reserve
    }

    /** Allocate the plan's gas usage (plus any buddy reserve) across the tanks, shared within each
     *  gas group in proportion to the available gas. With a plan, tanks are ordered by the first
     *  open-circuit use of their gas. */
    fun allocate(
        usage: List<GasUsage>,
        tanks: List<PlanTank>,
        plan: DivePlan? = null,
        buddy: Pair<Gas, Double>? = null,
    ): List<TankUsage> {
        val gasUsed = HashMap<Gas, Double>()
        // Sums usage per gas, so repeated entries for one gas add up.
        for (u in usage) gasUsed[u.gas] = (gasUsed[u.gas] ?: 0.0) + u.liters

        val grouped = tanks.map { tank ->
            val gas = tank.tank.gas
            val groupAvail = tanks.filter { it.tank.gas == gas }
                .fold(0.0) { sum, t -> sum + maxOf(0.0, t.available) }
            // Shares follow the available gas: tanks with 2000 L and 1000 L splitting 900 L used
            // take 600 L and 300 L. When the group has nothing available, it splits evenly.
            val share = if (groupAvail > 1e-9) maxOf(0.0, tank.available) / groupAvail
            else 1.0 / tanks.count { it.tank.gas == gas }
            // The buddy reserve is split in the same proportion, only among tanks of the reserved
            // gas.
            val buddyShare = if (buddy != null && buddy.first == gas) buddy.second * share else 0.0
            // needed includes the buddy share, which is also kept on its own.
            TankUsage(tank, (gasUsed[gas] ?: 0.0) * share + buddyShare, tank.available, buddyShare)
        }
        if (plan == null) return grouped

        val firstUse = HashMap<Gas, Double>()
        for (segment in plan.segments) {
            // Zero-length and loop segments are skipped, so only open-circuit breathing sets a
            // gas's first use.
            if (segment.minutes <= 0 || segment.mode.isLoop) continue
            if (!firstUse.containsKey(segment.gas)) firstUse[segment.gas] = segment.startRuntime
        }
        return grouped.withIndex().sortedWith { a, b ->
            val av = firstUse[a.value.planTank.tank.gas] ?: Double.POSITIVE_INFINITY
            val bv = firstUse[b.value.planTank.tank.gas] ?: Double.POSITIVE_INFINITY
            // Gases never breathed on open circuit sort last. Ties keep the input order through
            // the index, which makes the sort stable.
            if (av == bv) a.index.compareTo(b.index) else av.compareTo(bv)
        }.map { it.value }
    }

    /** Needed vs available gas per gas group. */
    fun gasVolumeWarnings(usages: List<TankUsage>): List<PlanWarning> {
        val out = mutableListOf<PlanWarning>()
        // Gas groups are visited in the order their gas first appears.
        for (gas in usages.map { it.planTank.tank.gas }.distinct()) {
            val group = usages.filter { it.planTank.tank.gas == gas }
            val needed = group.sumOf { it.needed }
            val available = group.sumOf { it.available }
            // Groups within 1e-6 L of their available gas raise no warning.
            if (needed <= available + 1e-6) continue
            // One warning per short group, naming its tanks joined with " + " and carrying the
            // group's buddy reserve and tank volumes.
            out += PlanWarning.InsufficientGas(
                name = group.joinToString(" + ") { it.planTank.tank.noteOrDescription },
                needed = needed, available = available,
                buddy = group.sumOf { it.buddy }, gas = gas,
                cylinderVolumes = group.map { it.planTank.tank.totalWaterVolume },
            )
        }
        return out
    }
}
