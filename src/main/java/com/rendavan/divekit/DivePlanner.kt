/*
 * Plans decompression dives by driving a Sim through descent, level legs and a staged ascent, then
 * turning its segments into a DivePlan with stops, runtime rows, oxygen-toxicity totals, gas use,
 * warnings and profile samples. plan builds the Sim, attaches a GasBudget for open circuit when
 * gasSupply is set, runs each level, and calls ascend, which hands off to ascendSeconds when stops
 * are not whole minutes; finish then builds the report. bailout and ascendOnLoop rebuild the
 * tissues at a chosen runtime with state, continue a Sim from there, and reuse ascend and finish.
 * settings, residual, switchOverrides, decoSetpointDepth and gasSupply are read during each call,
 * so they must be set before planning. Sim.add is the one path by which tissues, depth, runtime
 * and segments advance.
 */
package com.rendavan.divekit

import com.rendavan.gasselection.DivePhase
import com.rendavan.gasselection.GasCandidate
import com.rendavan.gasselection.GasChoice
import com.rendavan.gasselection.GasSelector
import com.rendavan.gasselection.GasViolation
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Every planning call starts from initialTissues, so a non-null residual carries earlier tissue
 * loading, CNS and the day's OTU into each plan, bailout and sample replay.
 */
class DivePlanner(
    settings: PlannerSettings = PlannerSettings(),
    var residual: DiveResidual? = null,
) {
    /**
     * Outcome of one ascent: firstStop is null when no stop was needed, noDeco is fixed before the
     * ascent starts, warnings collects gas-selection problems, and gfAnchor is the depth where GF
     * Low applies.
     */
    private class AscendResult(
        val firstStop: Double?,
        val noDeco: Boolean,
        val warnings: Set<PlanWarning>,
        val gfAnchor: Double?,
    )

    /** Settings with a private copy of the environment and rates clamped to [InputRange]. */
    var settings: PlannerSettings = settings.copy(environment = settings.environment.copy()).also {
        /**
         * Every leg time below divides by these rates. The clamping runs only in this initializer,
         * so a PlannerSettings assigned to the property later is used as given.
         */
        it.descentRate = InputRange.clamp(it.descentRate, InputRange.descentRate)
        it.ascentRate = InputRange.clamp(it.ascentRate, InputRange.ascentRate)
        it.decoAscentRate = InputRange.clamp(it.decoAscentRate, InputRange.decoAscentRate)
    }

    /** Gas-switch depth overrides. */
    var switchOverrides: List<GasSwitchOverride> = emptyList()

    /** Depth at or above which the loop switches to the deco mode. */
    var decoSetpointDepth: Double? = null

    /**
     * Liters available per open-circuit gas. When set, a gas can run out and the next usable gas
     * is switched in. Leave null to plan with unlimited gas.
     */
    var gasSupply: Map<Gas, Double>? = null

    /**
     * The constructor copies settings and their environment again and re-clamps the rates.
     * residual, the override list and the supply map are passed by reference.
     */
    fun copy(): DivePlanner =
        DivePlanner(settings, residual).also {
            it.switchOverrides = switchOverrides
            it.decoSetpointDepth = decoSetpointDepth
            it.gasSupply = gasSupply
        }

    /** Tissues at the start of the dive: a copy of the residual's, or fresh ones. */
    internal fun initialTissues(): TissueState =
        (residual?.tissues?.copy()) ?: TissueState(settings.environment, settings.decoModel)

    /**
     * Simulates one straight ascent on a copy, so the caller's tissues are untouched. Example:
     * depth 30, target 0 and ascentRate 9 give a 3.33-minute leg, and the result is true when the
     * ceiling at gfHigh is then at or above the target.
     */
    internal fun canSurfaceDirect(tissues: TissueState, depth: Double, gas: Gas, mode: BreathingMode, gfHigh: Double, target: Double = 0.0): Boolean {
        val t = tissues.copy()
        Sim.expose(t, depth, target, (depth - target) / settings.ascentRate, gas, mode)
        return t.ceiling(gfHigh) <= target + 1e-9
    }

    /**
     * Whole-minute ascent to [target]: switches to the best gas on the stop grid and holds
     * stops until the leg to the next stop clears the ceiling.
     */
    @Suppress("LongParameterList")
    @Throws(PlannerError.DecoTooLong::class)
    private fun ascend(
        sim: Sim,
        startGas: Gas,
        bottomMode: BreathingMode,
        decoMode: BreathingMode? = null,
        decoGases: List<DecoGas>,
        gfLow: Double,
        gfHigh: Double,
        target: Double = 0.0,
    ): AscendResult {
        // Every path below assumes whole-minute stops; the per-second variant keeps the same loop
        // shape.
        if (!settings.wholeMinuteStops) {
            return ascendSeconds(sim, startGas, bottomMode, decoMode, decoGases, gfLow, gfHigh, target)
        }
        val s = settings
        val e = sim.env
        var mode = bottomMode
        var gas = startGas
        val step = s.stopIncrement
        var firstStopDepth: Double? = null
        // Stops already in the Sim come from an earlier ascent between levels, or from the plan
        // being continued by bailout. Any such stop means the dive already has deco.
        val deepestStop = sim.segments.filter { it.kind == SegmentKind.stop }.map { it.startDepth }.maxOrNull()
        // When noDeco is true, gfAt returns gfHigh at every depth, so the whole ascent is tested
        // against GF High.
        val noDeco = deepestStop == null && canSurfaceDirect(sim.tissues, sim.depth, gas, mode, gfHigh, target)
        val c = s.gasConstraints
        val amb = e.ambient
        val hypoxic = mutableSetOf<PlanWarning>()
        var noValid = false

        // Chooses the gas for a grid depth. firstStopDepth and mode are read at call time, so the
        // phase passed to GasSelector moves from ascent to decoStop once the first stop is found.
        fun bestGas(at: Double): Gas {
            // On the loop the gas is the diluent and never changes during the ascent.
            if (mode.isLoop) return gas
            val phase = if (firstStopDepth == null) DivePhase.ascent else DivePhase.decoStop
            val choice = GasSelector.best(at, phase, gas.mix, candidates(sim, decoGases, startGas), c, amb)
            // At most one NoBreathableGas warning per ascent, and only when the violations include
            // hypoxia or high ppO2; other reasons for no valid gas add nothing.
            if (choice.reason == GasChoice.Reason.noValidGas && !noValid) {
                val validViolations = choice.violations.filter { it is GasViolation.Hypoxic || it is GasViolation.PpO2High }
                if (validViolations.isNotEmpty()) {
                    noValid = true
                    hypoxic += PlanWarning.NoBreathableGas(at)
                }
            }
            // A switch builds a fresh Gas from the chosen mix, so it compares unequal to the
            // current gas whenever the mix differs.
            return if (choice.switched) Gas(choice.mix) else gas
        }

        // switchAt and stopAt hold the depth whose switch and stop minutes are being summed in
        // switchDuration and stopDuration; -1 matches no real depth. stopRuntime sums all stop and
        // switch minutes for the 3000-minute cap.
        var switchAt = -1.0
        var stopAt = -1.0
        var lastStopTime: Double? = null
        var stopRuntime = 0.0
        var switchDuration = 0.0
        var stopDuration = 0.0
        // The 1e-9 tolerance ends the loop when rounding leaves the depth a hair below the target.
        while (sim.depth > target + 1e-9) {
            // A gas that ran out during an earlier add has a replacement recorded in the budget,
            // and resolve follows it so the empty gas is not picked again.
            gas = sim.resolve(gas)
            val d = sim.depth
            val sp = decoSetpointDepth
            // With a setpoint depth set, the loop changes to the deco mode at the first depth at
            // or above it.
            if (decoMode != null && mode.isLoop && mode != decoMode && sp != null && d <= sp + 1e-6) mode = decoMode
            // Gas switches happen only on the stop grid, so off-grid depths such as a level depth
            // keep the current gas.
            if (onGrid(step, d)) {
                val best = bestGas(d)
                if (best != gas) {
                    gas = best
                    // With gasSwitchMinutes at zero the gas changes without a segment and without
                    // adding stop time.
                    if (s.gasSwitchMinutes > 0) {
                        sim.add(SegmentKind.gasSwitch, d, s.gasSwitchMinutes, gas, mode)
                        stopRuntime += s.gasSwitchMinutes
                        // Several switches at one depth add up, so the one-minute rule below can
                        // count their combined time.
                        if (abs(switchAt - d) < 1e-6) {
                            switchDuration += s.gasSwitchMinutes
                        } else {
                            switchDuration = s.gasSwitchMinutes
                            switchAt = d
                        }
                    }
                }
            }
            val next = nextDepth(step, target, s, d)
            // The plain ascent rate applies until the first stop; from then on the deco ascent
            // rate applies.
            val rate = if (firstStopDepth == null) s.ascentRate else s.decoAscentRate
            val leg = (d - next) / rate
            // The next leg is tried on a copy; the Sim moves only when the leg clears or a stop is
            // added.
            val test = sim.tissues.copy()
            Sim.expose(test, d, next, leg, gas, mode)
            // The GF is taken at the leg's end depth, because the ceiling must be clear where the
            // diver arrives.
            val cgf = gfAt(next, anchor(deepestStop, firstStopDepth), noDeco, gfLow, gfHigh)
            if (test.ceiling(cgf) <= next + 1e-9) {
                if (firstStopDepth != null && onGrid(step, d)) {
                    // Stops end on whole runtime minutes.
                    var until = (sim.runtime - 1e-6).roundedUp()
                    if (s.everyStopAtLeastOneMinute) {
                        val held = if (abs(stopAt - d) < 1e-6) stopDuration else 0.0
                        val prevStop = lastStopTime
                        // At the first stop the held time plus the padding must reach one minute.
                        // Example: held 0 and runtime 23.4 give 0.6, so until becomes 25.
                        if (prevStop == null) {
                            if (held + (until - sim.runtime) < 0.999999) until += 1.0
                        } else {
                            val switched = if (abs(switchAt - d) < 1e-6) switchDuration else 0.0
                            // Later stops last at least one minute after leaving the previous
                            // stop, plus any switch minutes here. Example: left the last stop at
                            // 25 with no switch, so until is at least 26.
                            until = max(until, (prevStop + switched + 1.0 - 1e-6).roundedUp())
                            // With nothing held here and the runtime already on a whole minute,
                            // one full minute is still added.
                            if (held < 1e-9 && until - sim.runtime < 1e-6) until += 1.0
                        }
                    }
                    if (until - sim.runtime > 1e-6) {
                        val duration = until - sim.runtime
                        sim.add(SegmentKind.stop, d, duration, gas, mode)
                        stopRuntime += duration
                        if (abs(stopAt - d) < 1e-6) {
                            stopDuration += duration
                        } else {
                            stopAt = d
                            stopDuration = duration
                        }
                        // After padding, the loop restarts at this depth so the gas choice and the
                        // leg test run again.
                        continue
                    }
                }
                // Records when the diver leaves a grid stop; the next stop's one-minute rule
                // counts from here.
                if (firstStopDepth != null && onGrid(step, d)) lastStopTime = sim.runtime
                sim.add(SegmentKind.ascent, next, leg, gas, mode)
            } else {
                // The first failed leg test marks the first stop. When no setpoint depth is set,
                // the loop changes to the deco mode here.
                if (firstStopDepth == null) {
                    firstStopDepth = d
                    if (decoMode != null && mode.isLoop && decoSetpointDepth == null) mode = decoMode
                }
                // firstStopDepth was just set from d, so the exact comparison holds only while
                // still at the first stop.
                val firstRound = firstStopDepth == d
                val duration = if (!firstRound) {
                    1.0
                } else {
                    val last = sim.segments.lastOrNull()
                    val deficit = (sim.runtime - 1e-6).roundedUp() - sim.runtime
                    // On arrival at the first stop the stop fills up to the next whole minute.
                    // Example: arriving at runtime 22.7 gives a 0.3-minute stop. When already on a
                    // whole minute, or after a stop, one minute is added.
                    if (last?.kind != SegmentKind.stop && deficit > 1e-6) deficit else 1.0
                }
                sim.add(SegmentKind.stop, d, duration, gas, mode)
                stopRuntime += duration
                if (abs(stopAt - d) < 1e-6) stopDuration += duration else { stopAt = d; stopDuration = duration }
                // More than 3000 minutes of stops and switches ends planning with DecoTooLong.
                if (stopRuntime > 3000) throw PlannerError.DecoTooLong
            }
        }
        // The anchor is computed after the loop, so it includes a first stop found during this
        // ascent.
        return AscendResult(firstStopDepth, noDeco, hypoxic, anchor(deepestStop, firstStopDepth))
    }

    /**
     * Null only when there is neither an earlier stop nor a first stop; gfAt then uses GF Low
     * below the surface.
     */
    private fun anchor(deepestStop: Double?, firstStopDepth: Double?): Double? =
        listOfNotNull(deepestStop, firstStopDepth).maxOrNull()

    /**
     * Example with step 3: depth 12 gives 4 × 3 = 12, so it is on the grid; depth 14 gives about
     * 4.67, rounded to 5, giving 15, so it is not.
     */
    private fun onGrid(step: Double, depth: Double): Boolean =
        abs((depth / step).rounded() * step - depth) < 1e-6

    /** The next stop depth up from [depth] on the [step] grid, not above [target]. */
    private fun nextDepth(step: Double, target: Double, s: PlannerSettings, depth: Double): Double {
        // Example with step 3: depth 12 gives 3.999… rounded up to 4, so next is 9; depth 10 also
        // gives 9. The 1e-9 stops an on-grid depth from mapping to itself.
        val next = ((depth / step - 1e-9).roundedUp() - 1) * step
        // Stops shallower than the last-stop depth go straight to the surface.
        val floor = if (next < s.lastStopDepth - 1e-9) 0.0 else next
        // Example with lastStopDepth 6: from 6 the grid gives 3, which is shallower than 6, so the
        // leg goes to 0. max keeps a mid-dive ascent from passing its target.
        return max(target, floor)
    }

    /**
     * Lists every deco gas with its maxPPO2, whether its supply is gone, and any ascent override
     * depth, then appends the start gas with default limits so staying on it remains an option.
     */
    private fun candidates(sim: Sim, decoGases: List<DecoGas>, start: Gas): List<GasCandidate> {
        val runningOut = sim.budget?.exhausted ?: emptySet()
        return decoGases.map { d ->
            GasCandidate(d.gas.mix, d.maxPPO2, runningOut.contains(d.gas),
                switchOverrides.firstOrNull { it.phase == GasSwitchOverride.Phase.ascent && it.gas == d.gas }?.depth)
        } + GasCandidate(start.mix, lost = runningOut.contains(start))
    }

    // Ascent with stop times to the second instead of whole minutes.
    @Suppress("LongParameterList")
    @Throws(PlannerError.DecoTooLong::class)
    private fun ascendSeconds(
        sim: Sim, startGas: Gas, bottomMode: BreathingMode, decoMode: BreathingMode? = null,
        decoGases: List<DecoGas>, gfLow: Double, gfHigh: Double,
        target: Double = 0.0,
    ): AscendResult {
        // Follows the same structure as ascend, but each stop lasts exactly as long as needed, to
        // the second, found by shortestWait.
        val s = settings; val e = sim.env
        var mode = bottomMode; var gas = startGas
        val step = s.stopIncrement
        var firstStopDepth: Double? = null
        val deepestStop = sim.segments.filter { it.kind == SegmentKind.stop }.map { it.startDepth }.maxOrNull()
        val noDeco = deepestStop == null && canSurfaceDirect(sim.tissues, sim.depth, gas, mode, gfHigh, target)
        val c = s.gasConstraints; val amb = e.ambient
        val hypoxic = mutableSetOf<PlanWarning>(); var noValid = false

        fun bestGas(at: Double): Gas {
            if (mode.isLoop) return gas
            val phase = if (firstStopDepth == null) DivePhase.ascent else DivePhase.decoStop
            val choice = GasSelector.best(at, phase, gas.mix, candidates(sim, decoGases, startGas), c, amb)
            if (choice.reason == GasChoice.Reason.noValidGas && !noValid) {
                val vs = choice.violations.filter { it is GasViolation.Hypoxic || it is GasViolation.PpO2High }
                if (vs.isNotEmpty()) { noValid = true; hypoxic += PlanWarning.NoBreathableGas(at) }
            }
            return if (choice.switched) Gas(choice.mix) else gas
        }

        // switchAt is NaN while no switch has happened; a NaN depth matches no depth.
        var lastStopTime: Double? = null
        var switchAt = Double.NaN
        // Tissues taken just before a timed gas switch. While the diver is still at that depth,
        // legs and waits are tested from this snapshot, so the switch minutes do not count toward
        // clearing the ceiling.
        var preSwitch: TissueState? = null
        var totalStopMinutes = 0.0
        while (sim.depth > target + 1e-9) {
            // When the budget replaced the gas, the snapshot belongs to the old gas and is
            // dropped.
            val resolved = sim.resolve(gas)
            if (resolved != gas) {
                gas = resolved
                preSwitch = null
            }
            val d = sim.depth; val sp = decoSetpointDepth
            if (decoMode != null && mode.isLoop && mode != decoMode && sp != null && d <= sp + 1e-6) mode = decoMode
            if (onGrid(step, d)) {
                val best = bestGas(d)
                if (best != gas) {
                    gas = best
                    if (s.gasSwitchMinutes > 0) {
                        preSwitch = sim.tissues.copy()
                        sim.add(SegmentKind.gasSwitch, d, s.gasSwitchMinutes, gas, mode)
                        totalStopMinutes += s.gasSwitchMinutes
                        // After the first stop, a switch counts as a stop for the one-minute rule.
                        if (firstStopDepth != null) lastStopTime = sim.runtime
                        switchAt = d
                    }
                }
            }
            val next = nextDepth(step, target, s, d)
            val rate = if (firstStopDepth == null) s.ascentRate else s.decoAscentRate
            val distance = d - next
            val leg = distance / rate
            // While still at the switch depth, the leg is tested from the tissues before the switch.
            if (preSwitch != null && abs(switchAt - d) > 1e-6) preSwitch = null
            val base = preSwitch ?: sim.tissues
            val test = base.copy()
            Sim.expose(test, d, next, leg, gas, mode)
            val cgf = gfAt(next, anchor(deepestStop, firstStopDepth), noDeco, gfLow, gfHigh)
            if (test.ceiling(cgf) <= next + 1e-9) {
                // Only on grid depths after the first stop, and only when the one-minute rule is
                // on; otherwise the value is null and the leg proceeds.
                val sinceLastStop = if (s.everyStopAtLeastOneMinute && firstStopDepth != null && onGrid(step, d)) {
                    lastStopTime?.let { sim.runtime - it }
                } else null
                if (sinceLastStop != null && sinceLastStop < 0.999999999) {
                    // Tops the time since the last stop up to one minute. Example: 0.4 minutes
                    // since gives a 0.6-minute stop, and the next pass re-tests the leg.
                    val wait = 1 - sinceLastStop
                    sim.add(SegmentKind.stop, d, wait, gas, mode); totalStopMinutes += wait
                } else {
                    if (firstStopDepth != null && onGrid(step, d)) lastStopTime = sim.runtime
                    sim.add(SegmentKind.ascent, next, leg, gas, mode)
                }
            } else {
                if (firstStopDepth == null) {
                    // The first stop's arrival time is the reference for the one-minute rule.
                    lastStopTime = sim.runtime; firstStopDepth = d
                    if (decoMode != null && mode.isLoop && decoSetpointDepth == null) mode = decoMode
                }
                // firstStopDepth may have just been set, so the GF is recomputed with the new
                // anchor.
                val cgfHere = gfAt(next, anchor(deepestStop, firstStopDepth), noDeco, gfLow, gfHigh)
                // The wait is tested on the deco-rate leg from the pre-switch or current tissues,
                // with a limit of whatever remains of the 3000-minute allowance.
                val wait = shortestWait(base, d, next, distance / s.decoAscentRate, gas, mode, cgfHere, 3000 - totalStopMinutes)
                sim.add(SegmentKind.stop, d, wait, gas, mode)
                // The stop has moved the tissues on, so the pre-switch snapshot no longer applies.
                preSwitch = null
                totalStopMinutes += wait
            }
        }
        return AscendResult(firstStopDepth, noDeco, hypoxic, anchor(deepestStop, firstStopDepth))
    }

    /**
     * Builds the gas budget (open-circuit only): remaining liters per gas, the liters a segment
     * uses at mean ambient pressure, and the lookup of the next gas when one runs out. Null when
     * [gasSupply] is unset.
     */
    private fun budgetFor(sim: Sim, gases: List<DecoGas>, phase: (Double) -> DivePhase, liters: (DiveSegment) -> Double): Sim.GasBudget? {
        // The working map left is a copy, so gasSupply itself is never drawn down.
        val supply = gasSupply ?: return null
        val e = sim.env
        // Example: start and end pressures of 4 and 1 give a mean of 2.5; at 20 liters per minute
        // over 2 minutes that is 100 liters.
        val left = supply.toMutableMap()
        // The next lambda picks among gases not excluded whose starting supply is above zero,
        // passing no current mix. It returns null when the pool is empty or no gas is valid.
        return Sim.GasBudget(
            left = left,
            liters = { seg -> (e.pressure(seg.startDepth) + e.pressure(seg.endDepth)) / 2 * liters(seg) },
            next = { depth, runtime, excluded ->
                val pool = gases.distinctBy { it.gas }.filter { !excluded.contains(it.gas) && (supply[it.gas] ?: 0.0) > 0.0 }
                    .map { GasCandidate(it.gas.mix, it.maxPPO2) }
                val choice = GasSelector.best(depth, phase(runtime), null, pool, settings.gasConstraints, e.ambient)
                if (choice.reason != GasChoice.Reason.noValidGas && pool.isNotEmpty()) Gas(choice.mix) else null
            },
            switchMinutes = settings.gasSwitchMinutes,
            anyLeft = { excluded -> gases.any { !excluded.contains(it.gas) && (left[it.gas] ?: 0.0) > 1e-9 } },
        )
    }

    /**
     * allGoneAt is set by Sim.add once no budgeted gas has any liters left.
     */
    private fun allGasWarning(sim: Sim): Set<PlanWarning> =
        sim.budget?.allGoneAt?.let { setOf(PlanWarning.AllGasUsed(it)) } ?: emptySet()

    /** Plans an open-circuit dive through [levels] with deco on [decoGases]. */
    @Throws(PlannerError.DecoTooLong::class, PlannerError.InvalidGas::class, PlannerError.NoLevels::class)
    fun plan(levels: List<DiveLevel>, decoGases: List<Gas>): DivePlan =
        plan(levels, decoGases.map { DecoGas(it, settings.maxPPO2Deco) }, BreathingMode.OpenCircuit, null)

    /**
     * Plans a dive through [levels] in [mode].
     *
     * @param decoGases open-circuit deco gases; not used for the ascent on the loop
     * @param decoMode loop mode used from [decoSetpointDepth], or from the first stop, to the surface
     */
    @Throws(PlannerError.DecoTooLong::class, PlannerError.InvalidGas::class, PlannerError.NoLevels::class)
    fun plan(
        levels: List<DiveLevel>, decoGases: List<DecoGas>, mode: BreathingMode,
        decoMode: BreathingMode? = null,
    ): DivePlan {
        // Planning needs at least one level, and every level and deco gas must be valid and
        // contain oxygen.
        if (levels.isEmpty()) throw PlannerError.NoLevels
        val allGases = levels.map { it.gas } + decoGases.map { it.gas }
        for (g in allGases) if (!g.isValid || g.o2 <= 0) throw PlannerError.InvalidGas(g)
        val s = settings
        val e = s.environment
        val sim = Sim(initialTissues())
        val bottomWarnings = mutableSetOf<PlanWarning>()
        // bottomTime stays infinite while the levels run, so the phase and RMV lambdas treat every
        // level segment as bottom. They capture the var, so assigning it after the levels switches
        // later segments to deco values.
        var bottomTime = Double.POSITIVE_INFINITY
        // The gas budget applies to open circuit only.
        sim.budget = if (!mode.isLoop) {
            budgetFor(sim, levels.map { DecoGas(it.gas, s.maxPPO2Bottom) } + decoGases,
                phase = { t -> if (t < bottomTime - 1e-9) DivePhase.bottom else DivePhase.decoStop },
                liters = { seg -> (if (seg.runtime <= bottomTime + 1e-9) s.rmvBottom else s.rmvDeco) * seg.minutes },
            )
        } else null
        // The gas of the previous level, used for the ascent to a shallower level.
        var currentGas: Gas? = null

        for (level in levels) {
            val gasWarnings = mutableSetOf<PlanWarning>()
            // The check uses the inspired gas at the level depth against the bottom ppO2 limit; on
            // the loop that is the mode's inspired mix.
            checkGas(mode.inspired(level.gas, level.depth, e), level.depth, s.maxPPO2Bottom, gasWarnings, isLoop = mode.isLoop)
            if (mode.isLoop) {
                checkDiluent(level.gas, mode, level.depth, levels.minOfOrNull { it.depth } ?: level.depth, gasWarnings)
                // Diluent warnings are wrapped as loop warnings through onLoop.
                bottomWarnings += gasWarnings.map { onLoop(it, level.gas) }
            } else bottomWarnings += gasWarnings

            val descent: Double
            val from = sim.depth
            // Deeper level: on the loop one descent leg on the diluent; open circuit may descend
            // on travel gases first.
            if (level.depth > from) {
                descent = (level.depth - from) / s.descentRate
                if (mode.isLoop) sim.add(SegmentKind.descent, level.depth, descent, level.gas, mode)
                else descendOC(sim, level.depth, level.gas, decoGases, bottomWarnings)
            } else if (level.depth < from) {
                // Shallower level: ascends on the previous gas with no deco gases. descent then
                // holds the time at ascentRate so the level time can include it.
                descent = (from - level.depth) / s.ascentRate
                ascend(sim, currentGas ?: level.gas, mode, decoGases = emptyList(), gfLow = s.gfLow, gfHigh = s.gfHigh, target = level.depth)
            } else {
                descent = 0.0
            }
            // Example: a 20-minute level at 40 m reached from the surface at 20 m/min has a
            // 2-minute descent, so 18 minutes are spent at depth.
            val run = if (s.levelTimeIncludesDescent) maxOf(0.0, level.minutes - descent) else level.minutes
            sim.add(SegmentKind.level, level.depth, run, level.gas, mode)
            currentGas = level.gas
        }
        bottomTime = sim.runtime
        val bottomEnd = bottomTime

        // The budget may have replaced the last level gas, so the ascent starts on what is
        // actually being breathed.
        val outgoing = sim.resolve(levels.last().gas)
        // The no-deco limit comes from the tissues at the end of the bottom, before any ascent.
        val ndl = noDecoLimit(sim.tissues, sim.depth, outgoing, mode)
        // On the loop the ascent ignores the open-circuit deco gases and can change to decoMode;
        // open circuit has no loop deco mode.
        val result = ascend(sim, outgoing, mode, decoMode = if (mode.isLoop) decoMode else null, decoGases = if (mode.isLoop) emptyList() else decoGases, gfLow = s.gfLow, gfHigh = s.gfHigh)
        val warnings = bottomWarnings + result.warnings + allGasWarning(sim)
        // ascentStart equals the bottom end, so stops, rows and gas credits split there.
        return finish(
            sim, bottomEnd, bottomEnd, result.firstStop,
            noDeco = result.noDeco, ndl = ndl, mode = mode, gfLow = s.gfLow, gfHigh = s.gfHigh, initial = warnings, orderedGases = allGases, gfAnchor = result.gfAnchor,
            rmvMinutes = { seg -> (if (seg.runtime <= bottomEnd + 1e-9) s.rmvBottom else s.rmvDeco) * seg.minutes },
        )
    }

    /**
     * Open-circuit descent: on the bottom gas where it is breathable, otherwise on the breathable
     * deco gas with the deepest MOD until the bottom gas becomes breathable.
     */
    internal fun descendOC(sim: Sim, target: Double, bottom: Gas, decoGases: List<DecoGas>, warnings: MutableSet<PlanWarning>) {
        // Each pass starts at the current depth and either finishes the descent on the bottom gas
        // or descends partway on a travel gas; at most 12 passes.
        val s = settings; val e = sim.env
        fun mod(g: DecoGas): Double = g.gas.mod(g.maxPPO2, e)
        fun descend(gas: Gas, to: Double) {
            sim.add(SegmentKind.descent, to, (to - sim.depth) / s.descentRate, gas, BreathingMode.OpenCircuit)
        }
        repeat(12) {
            val depth = sim.depth
            if (!(depth < target - 1e-9)) { return }
            // A descent override on the bottom gas deeper than here keeps the diver on a travel
            // gas even where the bottom gas is already breathable.
            val forced = switchOverrides.any { it.phase == GasSwitchOverride.Phase.descent && it.gas == bottom && it.depth > depth + 1e-9 }
            if (!PlanWarning.isHypoxic(bottom.ppO2(depth, e), s.minPPO2) && !forced) {
                descend(bottom, target)
                return
            }
            // The switch depth is the first whole meter at which the bottom gas stops being
            // hypoxic, capped at the target. Example: minimumDepth 8.3 gives 9.
            var switchDepth = minOf(target, (bottom.minimumDepth(s.minPPO2, e) - 1e-6).roundedUp())
            val override = switchOverrides.firstOrNull { it.phase == GasSwitchOverride.Phase.descent && it.gas == bottom }
            if (override != null && override.depth > depth + 1e-9) switchDepth = minOf(target, override.depth)
            // A travel gas must be breathable here, within its ppO2 limit, and have a MOD at least
            // one meter deeper, so each pass makes progress.
            val candidate = decoGases.filter { g ->
                val p = g.gas.ppO2(depth, e)
                !PlanWarning.isHypoxic(p, s.minPPO2) && p <= g.maxPPO2 + 1e-9 && mod(g) >= 1 + depth - 1e-9
            }.maxByOrNull { mod(it) }
            // With no usable travel gas the bottom gas is used all the way, with a warning at this
            // depth.
            if (candidate == null) {
                warnings += PlanWarning.NoBreathableGas(depth)
                descend(bottom, target)
                return
            }
            // The deepest-MOD gas that reaches the switch depth goes straight there. Otherwise it
            // goes down to its whole-meter MOD, at least one meter deeper, and the next pass picks
            // again.
            if (mod(candidate) + 1e-9 >= switchDepth) {
                descend(candidate.gas, switchDepth)
            } else {
                descend(candidate.gas, maxOf(depth + 1, mod(candidate).roundedDown()))
            }
        }
        // After 12 passes the rest of the descent is done on the bottom gas.
        if (sim.depth < target - 1e-9) descend(bottom, target)
    }

    /**
     * Gives the stop table the same GF formula as gfAt, with the anchor passed as the first stop
     * depth.
     */
    private fun finishGf(firstStopDepth: Double?, noDeco: Boolean, gfLow: Double, gfHigh: Double, at: Double): Double =
        gfAt(at, firstStopDepth, noDeco, gfLow, gfHigh)

    @Suppress("LongParameterList")
    internal fun finish(
        sim: Sim, bottomRuntime: Double, ascentStart: Double, firstStop: Double?, noDeco: Boolean, ndl: Double?, mode: BreathingMode,
        gfLow: Double, gfHigh: Double, initial: Set<PlanWarning>, orderedGases: List<Gas>,
        bailoutStart: Triple<Double, Gas, BreathingMode>? = null,
        gfAnchor: Double? = firstStop,
        rmvMinutes: (DiveSegment) -> Double,
    ): DivePlan {
        // Builds the report: stop list, runtime rows, per-row and per-gas liters, CNS and OTU,
        // warnings and profile samples. ascentStart splits segments into bottom rows and ascent
        // rows.
        val s = settings; val e = s.environment
        val warnings = initial.toMutableSet()
        // A snapshot, so later changes to the Sim do not reach the plan.
        val segs = sim.segments.toList()
        var stops = mutableListOf<DecoStop>()
        // Start of the first stop after ascentStart; a gas switch alone does not count.
        val firstStopRun = segs.firstOrNull { it.kind == SegmentKind.stop && it.runtime > ascentStart + 1e-9 }?.startRuntime
        for (seg in segs) {
            if (seg.runtime <= ascentStart + 1e-9) continue
            when (seg.kind) {
                // Stop and switch segments at one depth merge into a single stop in addRow.
                SegmentKind.stop, SegmentKind.gasSwitch -> addRow(e, stops, gfAnchor, noDeco, gfLow, gfHigh, seg, depth = seg.startDepth)
                SegmentKind.ascent -> {
                    // With stops to the second, ascents after the first stop are listed as stops too.
                    if (!s.wholeMinuteStops && firstStopRun != null && seg.startRuntime >= firstStopRun - 1e-9 && seg.endDepth > 1e-9) {
                        addRow(e, stops, gfAnchor, noDeco, gfLow, gfHigh, seg, depth = seg.endDepth)
                    }
                }
                else -> {}
            }
        }
        // Without a real stop, gas switches alone do not make a stop table.
        if (firstStopRun == null) stops = mutableListOf()
        if (firstStopRun != null && stops.isNotEmpty()) {
            // Each stop after the first gets the runtime since the previous stop, travel included.
            // Example: stops ending at 30 and 33 give the second one 3 minutes.
            for (i in 1 until stops.size) stops[i].minutes = stops[i].runtime - stops[i - 1].runtime
        }
        // Descents on a level's gas are labelled descent; descents on other open-circuit gases are
        // labelled travel.
        val levelGases = segs.filter { it.kind == SegmentKind.level }.map { it.gas }.toSet()
        val rows = mutableListOf<RuntimeRow>()
        for (seg in segs) {
            // Only bottom-phase segments are listed here; the ascent rows are added afterwards.
            if (seg.runtime > ascentStart + 1e-9) continue
            when (seg.kind) {
                SegmentKind.level -> rows += RuntimeRow(
                    kind = RuntimeRow.Kind.level, depth = seg.endDepth, minutes = seg.minutes,
                    runtime = seg.runtime, gas = seg.gas, isLoop = seg.mode.isLoop,
                    ppO2 = seg.mode.ppO2(seg.gas, seg.endDepth, e),
                    gf = null,
                    setpoint = seg.mode.setpoint,
                )
                // Gas switches have no row of their own.
                SegmentKind.gasSwitch -> {}
                SegmentKind.descent, SegmentKind.ascent -> {
                    val kind = when {
                        seg.kind == SegmentKind.ascent -> RuntimeRow.Kind.ascent
                        seg.mode.isLoop || levelGases.contains(seg.gas) -> RuntimeRow.Kind.descent
                        else -> RuntimeRow.Kind.travel
                    }
                    addTravelRow(e, rows, kind, seg)
                }
                SegmentKind.stop -> {
                    val last = rows.lastOrNull()
                    // Consecutive stop segments at one depth, such as between two levels, merge
                    // into one row.
                    if (last != null && last.kind == RuntimeRow.Kind.stop && abs(last.depth - seg.startDepth) < 1e-6) {
                        last.minutes += seg.minutes; last.runtime = seg.runtime
                    } else {
                        rows += RuntimeRow(
                            kind = RuntimeRow.Kind.stop, depth = seg.startDepth,
                            minutes = seg.minutes, runtime = seg.runtime,
                            gas = seg.gas, isLoop = seg.mode.isLoop,
                            ppO2 = seg.mode.ppO2(seg.gas, seg.startDepth, e),
                            gf = null,
                            setpoint = seg.mode.setpoint,
                        )
                    }
                }
            }
        }
        // Bailout row at the point the ascent leaves the loop (or the first stop), then the ascent up to there.
        if (bailoutStart != null) {
            val (turnDepth, bailGas, bailMode) = bailoutStart
            // The ascent's swap point is the start of the first stop, or the end of the dive when
            // there is none.
            val swapRun = stops.firstOrNull()?.let { it.runtime - it.minutes } ?: sim.runtime
            val modeSwitch = if (bailMode.isLoop)
                // For a loop ascent, the first ascent leg in a mode other than bailMode marks
                // where the mode changed; the bailout row ends there.
                segs.firstOrNull { it.kind == SegmentKind.ascent && it.startRuntime >= ascentStart - 1e-9 && it.runtime <= swapRun + 1e-9 && it.mode != bailMode }
            else null
            val swapAt = modeSwitch?.startRuntime ?: swapRun
            val swapPP = bailMode.ppO2(bailGas, turnDepth, e)
            val swapDepth = modeSwitch?.startDepth ?: (stops.firstOrNull()?.depth ?: 0.0)
            // The bailout row covers the time from the turn to the swap point.
            val swapMins = max(0.0, swapAt - ascentStart)
            rows += RuntimeRow(
                kind = RuntimeRow.Kind.bailout, depth = swapDepth,
                minutes = swapMins, runtime = swapAt,
                gas = bailGas, isLoop = bailMode.isLoop, ppO2 = swapPP, gf = null,
                startDepth = turnDepth, startPPO2 = swapPP,
                setpoint = bailMode.setpoint,
            )
            // After a mode change, the ascent legs from it up to the first stop are listed after
            // the bailout row.
            if (modeSwitch != null) for (seg in segs) {
                if (seg.kind == SegmentKind.ascent && seg.startRuntime >= modeSwitch.startRuntime - 1e-9 && seg.runtime <= swapRun + 1e-9) addTravelRow(e, rows, RuntimeRow.Kind.ascent, seg)
            }
        }
        // Ascent rows from the end of the bottom phase to the first stop.
        if (bailoutStart == null) {
            // Normal plans list the ascent legs from the end of the bottom to the first stop.
            val swapRun = stops.firstOrNull()?.let { it.runtime - it.minutes } ?: sim.runtime
            for (s2 in segs) {
                if (s2.kind == SegmentKind.ascent &&
                    s2.startRuntime >= ascentStart - 1e-9 && s2.runtime <= swapRun + 1e-9
                ) addTravelRow(e, rows, RuntimeRow.Kind.ascent, s2)
            }
        }
        for (stop in stops) rows += RuntimeRow(RuntimeRow.Kind.stop, stop.depth, stop.minutes, stop.runtime, stop.gas, stop.isLoop, stop.ppO2, gf = stop.gf, setpoint = stop.setpoint, switchMinutes = stop.switchMinutes)
        val lastDeco = stops.lastOrNull()
        // Ascent legs from the end of the last stop to the surface.
        if (lastDeco != null) for (s2 in segs) {
            if (s2.kind == SegmentKind.ascent && s2.startRuntime >= lastDeco.runtime - 1e-9) addTravelRow(e, rows, RuntimeRow.Kind.ascent, s2)
        }
        for (i in rows.indices) {
            val row = rows[i]
            if (row.isLoop) {
                // Inspired mix on the loop: oxygen from the row's ppO2, inert gases in the diluent's ratio.
                val depth = if (row.kind == RuntimeRow.Kind.stop || row.kind == RuntimeRow.Kind.level) row.depth else maxOf(row.depth, row.startDepth ?: row.depth)
                // Example: ppO2 1.3 at pressure 4 gives fO2 0.325. A diluent with 35 helium and 44
                // nitrogen parts then gives helium 0.675 × 35 / 79.
                val fO2 = minOf(1.0, maxOf(0.0, row.ppO2 / e.pressure(depth)))
                row.inspired = Gas(o2 = fO2, he = if ((row.gas.he + row.gas.n2) > 0) (1 - fO2) * row.gas.he / (row.gas.he + row.gas.n2) else 0.0)
            }
        }
        // One warning per open-circuit gas, at the shallower end of the first segment where it is
        // hypoxic.
        val reported = HashSet<Gas>()
        for (seg in segs) if (!seg.mode.isLoop && !reported.contains(seg.gas)) {
            val worst = min(seg.startDepth, seg.endDepth)
            val pp = seg.gas.ppO2(worst, e)
            if (PlanWarning.isHypoxic(pp, s.minPPO2)) {
                reported += seg.gas; warnings += PlanWarning.Hypoxic(seg.gas, worst, pp)
            }
        }

        var maxPPO2 = 0.0
        val gasUse = mutableMapOf<Gas, Double>()
        // Gas liters are credited to the first row ending at or after the segment.
        val rowLiters = DoubleArray(rows.size)
        // Segment liters go to the first row whose runtime reaches the segment's end, or to the
        // last row when none does.
        fun creditRow(t: Double, value: Double) {
            if (rows.isEmpty()) return
            var idx = rows.indexOfFirst { it.runtime >= t - 1e-6 }
            if (idx < 0) idx = rows.size - 1
            rowLiters[idx] += value
        }
        // CNS carries on from the residual; the OTU total covers this dive only.
        var cns = residual?.cns ?: 0.0; var otuDive = 0.0
        for (seg in segs) {
            if (!seg.mode.isLoop) {
                // Mean-pressure liters, the same formula as the budget, with the caller's RMV
                // rule.
                val liters = (e.pressure(seg.startDepth) + e.pressure(seg.endDepth)) / 2 * rmvMinutes(seg)
                if (liters > 0) {
                    gasUse[seg.gas] = (gasUse[seg.gas] ?: 0.0) + liters
                    creditRow(seg.runtime, liters)
                }
            }
            // CNS and OTU integrated over ten-second slices.
            if (seg.minutes > 0) {
                // Six slices per minute, sampled at mid depth. Example: 2.5 minutes gives 15
                // slices of 1/6 minute.
                val sub = max(1, (6 * seg.minutes).roundedUp().toInt())
                val count = sub.toDouble()
                val subMinutes = seg.minutes / count
                var segCns = 0.0
                var segOtu = 0.0
                for (k in 0 until sub) {
                    val d2 = seg.startDepth + (seg.endDepth - seg.startDepth) * ((k + 0.5) / count)
                    val pp2 = seg.mode.ppO2(seg.gas, d2, e)
                    segCns += OxygenToxicity.cns(pp2, subMinutes)
                    segOtu += OxygenToxicity.otu(pp2, subMinutes)
                }
                cns += segCns
                otuDive += segOtu
            }
            // Checks both ends of each leg, so the peak of a descent or ascent is caught.
            maxPPO2 = max(maxPPO2, max(seg.mode.ppO2(seg.gas, seg.startDepth, e), seg.mode.ppO2(seg.gas, seg.endDepth, e)))
        }
        // Top of the CNS table (1.62 bar) plus tolerance.
        if (maxPPO2 > 1.6200000010000002) warnings += PlanWarning.PpO2BeyondCNSTable(maxPPO2)
        if (cns > 80.0) warnings += PlanWarning.CnsHigh(cns)
        if (otuDive > 300.0) warnings += PlanWarning.OtuHigh(otuDive)
        // OTU DAY: today's earlier dives plus this dive.
        val otuDay = (residual?.otuToday ?: 0.0) + otuDive
        // The day total is warned about only when a residual is present.
        if (residual != null && otuDay > PlanWarning.otuDayLimit) warnings += PlanWarning.OtuDayHigh(otuDay)
        // Gas usage follows orderedGases without duplicates; gases not in that list, such as one
        // switched in by the budget, follow after.
        val uniqueGases = mutableListOf<Gas>()
        for (g in orderedGases) if (!uniqueGases.contains(g)) uniqueGases += g
        val usage = mutableListOf<GasUsage>()
        for (g in uniqueGases) gasUse[g]?.let { usage += GasUsage(g, it) }
        for ((g, l) in gasUse) if (!uniqueGases.contains(g)) usage += GasUsage(g, l)
        // Loop rows get no liters; only open-circuit segments were credited.
        for (i in rows.indices) { val row = rows[i]; if (!row.isLoop) row.gasLiters = rowLiters[i] }

        val surfaceGF = sim.tissues.gradientFactor(0.0)
        val finalWarnings = warnings.toList()
        // The first stop is reported only when a stop exists after ascentStart.
        return DivePlan(
            segs, stops,
            sim.runtime,
            sim.runtime - ascentStart,
            ndl, usage,
            cns, otuDive, otuDay,
            residual?.cns ?: 0.0, residual?.summary,
            if (firstStopRun != null) firstStop else null,
            surfaceGF,
            finalWarnings, mode,
            bottomRuntime,
            gfLow, gfHigh,
            rows,
            samples(segs, gf = { at ->
                gfAt(at, gfAnchor, noDeco, gfLow, gfHigh)
            }),
        )
    }

    /**
     * firstStopDepth receives the GF anchor; the stop's GF is the value at its own depth, as a
     * percentage.
     */
    private fun addRow(
        e: DiveEnvironment, stops: MutableList<DecoStop>,
        firstStopDepth: Double?, noDeco: Boolean, gfLow: Double, gfHigh: Double,
        seg: DiveSegment, depth: Double,
    ) {
        val pp = seg.mode.ppO2(seg.gas, depth, e)
        val last = stops.lastOrNull()
        // Rows at the same depth merge: minutes add up, switch time is tracked apart, and gas,
        // ppO2, setpoint and runtime follow the latest segment.
        if (last != null && abs(last.depth - depth) < 1e-6) {
            last.minutes += seg.minutes
            if (seg.kind == SegmentKind.gasSwitch) last.switchMinutes += seg.minutes
            last.runtime = seg.runtime; last.gas = seg.gas; last.ppO2 = pp; last.setpoint = seg.mode.setpoint
        } else {
            // An ascent leg starts its row with zero minutes; finish later sets the minutes from
            // runtimes.
            stops += DecoStop(
                depth, if (seg.kind == SegmentKind.ascent) 0.0 else seg.minutes, seg.runtime,
                seg.gas, seg.mode.isLoop, pp,
                finishGf(firstStopDepth, noDeco, gfLow, gfHigh, at = depth) * 100,
                seg.mode.setpoint,
                if (seg.kind == SegmentKind.gasSwitch) seg.minutes else 0.0,
            )
        }
    }

    private fun addTravelRow(e: DiveEnvironment, rows: MutableList<RuntimeRow>, kind: RuntimeRow.Kind, seg: DiveSegment) {
        // ppO2 at the deeper end is the peak for the leg.
        val pp = seg.mode.ppO2(seg.gas, maxOf(seg.startDepth, seg.endDepth), e)
        val last = rows.lastOrNull()
        // Consecutive segments of the same kind, gas, loop state and setpoint share one row.
        if (last != null && last.kind == kind && last.gas == seg.gas && last.isLoop == seg.mode.isLoop && last.setpoint == seg.mode.setpoint) {
            last.minutes += seg.minutes
            last.runtime = seg.runtime; last.depth = seg.endDepth
            last.ppO2 = max(last.ppO2, pp)
        } else {
            rows += RuntimeRow(
                kind = kind, depth = seg.endDepth,
                minutes = seg.minutes, runtime = seg.runtime,
                gas = seg.gas, isLoop = seg.mode.isLoop,
                ppO2 = pp, gf = null, startDepth = seg.startDepth,
                startPPO2 = seg.mode.ppO2(seg.gas, seg.startDepth, e),
                setpoint = seg.mode.setpoint,
            )
        }
    }

    /** Profile samples every half minute or less: ceiling, ppO2, END and density. */
    internal fun samples(segments: List<DiveSegment>, gf: (Double) -> Double): List<ProfileSample> {
        // Replays the segments from the starting tissues instead of reading Sim state, so any
        // segment list can be sampled. The first sample sits at the surface on the first segment's
        // gas.
        val s = settings; val e = s.environment
        val sim = initialTissues()
        val result = mutableListOf(sample(sim, gf, e, s, runtime = 0.0, depth = 0.0, current = segments.firstOrNull()))
        for (seg in segments) {
            // Slices of at most half a minute. Example: 3.2 minutes gives 7 slices of about 0.457
            // minutes.
            val sub = max(1, (seg.minutes / 0.5).roundedUp().toInt())
            val count = sub.toDouble()
            val subMinutes = seg.minutes / count
            for (k in 1..sub) {
                val from = seg.startDepth + (seg.endDepth - seg.startDepth) * (k - 1) / count
                // Depth is interpolated linearly, and each slice is exposed from its start to its
                // end depth.
                val depth = seg.startDepth + (seg.endDepth - seg.startDepth) * k / count
                Sim.expose(sim, from, depth, subMinutes, seg.gas, seg.mode)
                result += sample(sim, gf, e, s, runtime = seg.startRuntime + k * subMinutes, depth = depth, current = seg)
            }
        }
        return result
    }

    private fun sample(
        sim: TissueState, gf: (Double) -> Double, e: DiveEnvironment, s: PlannerSettings,
        runtime: Double, depth: Double, current: DiveSegment?,
    ): ProfileSample {
        // Inspired gas of the current segment; air when there is none.
        val gas = current?.let { it.mode.inspired(it.gas, depth, e) } ?: Gas.air
        // The ceiling uses the GF for the sample's own depth, so it follows the ascent's GF line.
        return ProfileSample(
            runtime, depth, sim.ceiling(gf(depth)),
            gas.ppO2(depth, e),
            gas.end(depth, s.o2Narcotic, e),
            gas.density(depth, e),
        )
    }

    /** No-deco limit: whole minutes at [depth] after which a direct ascent is still possible. */
    internal fun noDecoLimit(start: TissueState, depth: Double, gas: Gas, mode: BreathingMode = BreathingMode.OpenCircuit): Double? {
        // Null when a direct ascent already fails at the start.
        val sim = start.copy()
        if (!canSurfaceDirect(sim, depth, gas, mode, settings.gfHigh, target = 0.0)) return null
        var minutes = 0
        // Adds a minute at a time and returns the minutes that still allow a direct ascent.
        // Example: if the check first fails after the 12th added minute, the result is 11. The
        // search stops at 999.
        while (minutes < 999) {
            Sim.expose(sim, depth, depth, 1.0, gas, mode)
            if (!canSurfaceDirect(sim, depth, gas, mode, settings.gfHigh, target = 0.0)) return minutes.toDouble()
            minutes += 1
        }
        return 999.0
    }

    /** Tissues and depth at runtime [at] along [plan]. */
    fun state(plan: DivePlan, at: Double): PlanState {
        // Replays whole segments up to at, then the part of the segment in progress with linearly
        // interpolated depth. A time at or before that segment's start adds nothing from it.
        val sim = initialTissues()
        var depth = 0.0
        for (seg in plan.segments) {
            if (seg.runtime <= at + 1e-9) {
                Sim.expose(sim, seg.startDepth, seg.endDepth, seg.minutes, seg.gas, seg.mode)
                depth = seg.endDepth
            } else {
                val partial = at - seg.startRuntime
                if (partial > 0) {
                    depth = seg.startDepth + (seg.endDepth - seg.startDepth) * partial / seg.minutes
                    Sim.expose(sim, seg.startDepth, depth, partial, seg.gas, seg.mode)
                }
                break
            }
        }
        return PlanState(sim, depth)
    }

    /**
     * Re-plans the ascent from runtime [at] of [plan]: on the loop with [loopGas] and [loopMode]
     * when both are given and [loopMode] is a loop, otherwise on open-circuit [gases], breathing
     * [stressRMV] for the first [stressMinutes].
     */
    @Suppress("LongParameterList")
    @Throws(PlannerError.DecoTooLong::class, PlannerError.NoBailoutGas::class)
    fun bailout(
        plan: DivePlan, at: Double, gases: List<DecoGas>,
        loopGas: Gas? = null, loopMode: BreathingMode? = null,
        loopDecoMode: BreathingMode? = null,
        gf: GFPair,
        stressRMV: Double = 30.0, stressMinutes: Double = 5.0,
    ): BailoutResult {
        val s = settings; val e = s.environment
        // The turn time is clamped into [0, plan runtime].
        val turnRun = minOf(max(0.0, at), plan.runtime)
        val (startTissues, turnDepth) = state(plan, turnRun)
        // The Sim keeps the segments completed by the turn, plus the run part of a segment in
        // progress, ending at the turn.
        val done = plan.segments.filter { it.runtime <= turnRun + 1e-9 }.toMutableList()
        plan.segments.firstOrNull { it.runtime > turnRun + 1e-9 }?.let { seg ->
            val partial = turnRun - seg.startRuntime
            if (partial > 0) done += DiveSegment(seg.kind, seg.startDepth, turnDepth, partial, turnRun, seg.gas, seg.mode)
        }
        val sim = Sim(startTissues, turnDepth, turnRun, done)
        val warnings = mutableSetOf<PlanWarning>()
        val gas: Gas
        val mode: BreathingMode
        // The loop path is taken only when both the loop gas and a loop mode are given.
        if (loopGas != null && loopMode != null && loopMode.isLoop) {
            val loopWarnings = mutableSetOf<PlanWarning>()
            checkDiluent(loopGas, loopMode, turnDepth, turnDepth, loopWarnings)
            mode = loopMode
            gas = loopGas
            checkNarcosisAndDensity(loopMode.inspired(loopGas, turnDepth, e), turnDepth, loopWarnings, true)
            warnings += loopWarnings.map { onLoop(it, loopGas) }
        } else {
            if (gases.isEmpty()) throw PlannerError.NoBailoutGas
            mode = BreathingMode.OpenCircuit
            // bailoutChoice picks the starting gas; its flag, when false, adds a
            // NoBreathableBailout warning at the turn depth.
            val choice = DecoGas.bailoutChoice(gases, turnDepth, e, s.minPPO2, s)!!
            gas = choice.first.gas
            if (!choice.second) warnings += PlanWarning.NoBreathableBailout(turnDepth)
        }
        // Open circuit: stress breathing for the first minutes, then bottom rate until the first stop and deco rate after.
        if (!mode.isLoop) {
            // Stress breathing lasts from the turn until this runtime.
            val window = turnRun + stressMinutes
            sim.budget = budgetFor(sim, gases,
                phase = { DivePhase.decoStop },
                liters = { seg ->
                    val effectiveStart = max(seg.startRuntime, turnRun)
                    val end = seg.runtime
                    if (!(end > effectiveStart + 1e-9)) {
                        0.0
                    } else {
                        // The first stop is looked up whenever liters are computed, so before a
                        // stop exists every leg uses the bottom RMV.
                        val firstStop = sim.segments.firstOrNull {
                            it.startRuntime >= turnRun - 1e-9 && (it.kind == SegmentKind.stop || it.kind == SegmentKind.gasSwitch)
                        }?.startRuntime ?: Double.POSITIVE_INFINITY
                        // Example: turn 20, window 25, leg from 23 to 27 gives 2 minutes at
                        // stressRMV and 2 at the bottom or deco RMV.
                        val stress = max(0.0, min(end, window) - effectiveStart)
                        stress * stressRMV + (end - effectiveStart - stress) * (if (seg.startRuntime >= firstStop - 1e-9) s.rmvDeco else s.rmvBottom)
                    }
                })
        }
        // On the loop no open-circuit gases are offered, and the loop deco mode applies.
        val result = ascend(sim, gas, mode, if (mode.isLoop) loopDecoMode else null, if (mode.isLoop) emptyList() else gases, gf.low, gf.high)
        // Drops a NoBreathableGas at about the turn depth when NoBreathableBailout already covers
        // it.
        val ascentWarnings = result.warnings.filter {
            it !is PlanWarning.NoBreathableGas ||
                !warnings.contains(PlanWarning.NoBreathableBailout(turnDepth)) ||
                abs(it.depth - turnDepth) > 1.000000001
        }
        if (!mode.isLoop) {
            // Each open-circuit gas after the turn is checked at the deepest depth it is breathed.
            val deepest = LinkedHashMap<Gas, Double>()
            for (seg in sim.segments) {
                if (seg.runtime > turnRun + 1e-9 && !seg.mode.isLoop) {
                    deepest[seg.gas] = max(deepest[seg.gas] ?: 0.0, max(seg.startDepth, seg.endDepth))
                }
            }
            for ((g, d) in deepest) checkNarcosisAndDensity(g, d, warnings, false)
        }
        val window = turnRun + stressMinutes
        // Recomputed after the ascent so finish credits deco RMV from the actual first stop.
        val firstStop = sim.segments.firstOrNull {
            it.startRuntime >= turnRun - 1e-9 && (it.kind == SegmentKind.stop || it.kind == SegmentKind.gasSwitch)
        }?.startRuntime ?: Double.POSITIVE_INFINITY
        val allWarnings = warnings + ascentWarnings + allGasWarning(sim)
        val orderedGases = gases.map { it.gas }
        // ascentStart is the turn, so rows before it are the original bottom, and the bailout row
        // starts there. ndl is not reported.
        val bailoutPlan = finish(
            sim, plan.bottomRuntime, turnRun, result.firstStop, result.noDeco, null,
            mode, gf.low, gf.high, allWarnings, orderedGases,
            Triple(turnDepth, gas, mode),
            result.gfAnchor,
        ) { seg ->
            val effectiveStart = max(seg.startRuntime, turnRun)
            val end = seg.runtime
            if (!(end > effectiveStart + 1e-9)) {
                0.0
            } else {
                val stress = max(0.0, min(end, window) - effectiveStart)
                stress * stressRMV + (end - effectiveStart - stress) * (if (seg.startRuntime >= firstStop - 1e-9) s.rmvDeco else s.rmvBottom)
            }
        }
        // The report keeps the original plan's mode even after bailing out to open circuit.
        bailoutPlan.mode = plan.mode
        return BailoutResult(turnRun, turnDepth, bailoutPlan)
    }

    /** Ascent staying on the loop from runtime [at]: [bailout] with [loopGas] in [mode]. */
    @Suppress("LongParameterList")
    @Throws(PlannerError.DecoTooLong::class, PlannerError.NoBailoutGas::class)
    fun ascendOnLoop(plan: DivePlan, at: Double, loopGas: Gas, mode: BreathingMode, decoMode: BreathingMode?, gf: GFPair): BailoutResult =
        bailout(plan, at, gases = emptyList(), loopGas = loopGas, loopMode = mode, loopDecoMode = decoMode, gf = gf)

    // MARK: - Gas warnings

    private fun checkGas(gas: Gas, depth: Double, maxPPO2: Double, warnings: MutableSet<PlanWarning>, isLoop: Boolean) {
        val s = settings; val e = s.environment
        val pp = gas.ppO2(depth, e)
        // The ppO2 limit is tested before hypoxia; both can be added, along with END and density.
        if (pp > maxPPO2 + 1e-9) warnings += PlanWarning.PpO2TooHigh(gas, depth, pp)
        if (PlanWarning.isHypoxic(pp, s.minPPO2)) warnings += PlanWarning.Hypoxic(gas, depth, pp)
        checkNarcosisAndDensity(gas, depth, warnings, isLoop)
    }

    /** Diluent checks: the deco ppO2 limit, then the closed-circuit setpoint. */
    private fun checkDiluent(gas: Gas, mode: BreathingMode, depth: Double, shallowest: Double, warnings: MutableSet<PlanWarning>) {
        val s = settings; val e = s.environment
        val pp = gas.ppO2(depth, e)
        // Above the deco ppO2 limit only that warning is added and the setpoint test is skipped.
        if (pp > s.maxPPO2Deco + 1e-9) { warnings += PlanWarning.PpO2TooHigh(gas, depth, pp); return }
        if (mode is BreathingMode.ClosedCircuit && pp > mode.sp + 1e-9) warnings += PlanWarning.DiluentAboveSetpoint(gas, depth, pp, mode.sp)
    }

    private fun checkNarcosisAndDensity(gas: Gas, depth: Double, warnings: MutableSet<PlanWarning>, isLoop: Boolean) {
        val s = settings; val e = s.environment
        val end = gas.end(depth, s.o2Narcotic, e)
        // END may exceed maxEND by up to half a meter before a warning is added.
        if (end > s.maxEND + 0.5) warnings += PlanWarning.EndTooDeep(gas, depth, end)
        val d = gas.density(depth, e)
        // Loop and open circuit have separate density limits.
        val cap = if (isLoop) s.maxDensityCC else s.maxDensityOC
        if (d > cap) warnings += PlanWarning.DensityTooHigh(gas, depth, d)
    }

    companion object {
        /**
         * Gradient factor at [depth]: GF High at the surface and on no-deco dives, otherwise
         * from GF Low at [firstStopDepth] to GF High at the surface.
         */
        fun gfAt(depth: Double, firstStopDepth: Double?, noDeco: Boolean, gfLow: Double, gfHigh: Double): Double {
            // Example: gfLow 0.3, gfHigh 0.8, anchor 21 m, depth 9 m gives 0.8 − 0.5 × 9/21 ≈
            // 0.586. At or below the anchor the result is gfLow.
            if (depth <= 0 || noDeco) return gfHigh
            val first = firstStopDepth ?: return gfLow
            if (first <= 0) return gfLow
            return gfHigh + (gfLow - gfHigh) * min(1.0, depth / first)
        }

        // Diluent warnings are wrapped as loop warnings, except the setpoint one.
        private fun onLoop(w: PlanWarning, diluent: Gas): PlanWarning =
            if (w is PlanWarning.DiluentAboveSetpoint) w else PlanWarning.Loop(diluent, w)

        /** Whether the leg to [next] clears after waiting [wait] minutes at [depth]. */
        private fun shortestWaitClears(
            state: TissueState, depth: Double, gas: Gas, mode: BreathingMode,
            next: Double, legMinutes: Double, gf: Double, wait: Double,
        ): Boolean {
            // Waits at depth and then flies the leg on a copy; the caller's tissues are untouched.
            val t = state.copy()
            Sim.expose(t, depth, depth, wait, gas, mode)
            Sim.expose(t, depth, next, legMinutes, gas, mode)
            return t.ceiling(gf) <= next + 1e-9
        }

        /**
         * Shortest wait at [depth], rounded up to the second, after which the leg to [next]
         * clears; throws once the wait passes [limit] minutes.
         */
        @Throws(PlannerError.DecoTooLong::class)
        internal fun shortestWait(
            tissues: TissueState, depth: Double, next: Double, legMinutes: Double,
            gas: Gas, mode: BreathingMode, gf: Double, limit: Double,
        ): Double {
            // Grows the wait in whole minutes until the leg clears, throwing once past limit, then
            // bisects down to half a second. The result is rounded up to whole seconds, at least
            // one. Example: clearing between 2 and 3 minutes at about 2.37 gives 143 s, about
            // 2.383 minutes.
            val quantum = 1.0 / 60.0
            var low = 0.0
            var high = 1.0
            while (!shortestWaitClears(tissues, depth, gas, mode, next, legMinutes, gf, high)) {
                low = high; high += 1; if (high > limit) throw PlannerError.DecoTooLong
            }
            while (high - low > quantum / 2) {
                val middle = (low + high) / 2
                if (shortestWaitClears(tissues, depth, gas, mode, next, legMinutes, gf, middle)) high = middle else low = middle
            }
            return max(quantum, (high / quantum - 1e-6).roundedUp() * quantum)
        }
    }

    // MARK: - Simulation

    /**
     * A running dive: tissues, depth and runtime advance segment by segment. An optional gas
     * budget switches to the next usable gas when one runs out.
     */
    class Sim(
        var tissues: TissueState,
        var depth: Double = 0.0,
        var runtime: Double = 0.0,
        val segments: MutableList<DiveSegment> = ArrayList(),
    ) {
        /**
         * The environment comes from the tissues, so tissues and pressures always agree.
         */
        val env: DiveEnvironment get() = tissues.env

        /**
         * Budget shared by all adds: liters left per gas, the cost of a leg, how to pick a
         * replacement, switch time, and whether any gas has liters left.
         */
        class GasBudget(
            val left: MutableMap<Gas, Double>,
            val liters: (DiveSegment) -> Double,
            val next: (Double, Double, Set<Gas>) -> Gas?,
            val switchMinutes: Double,
            val anyLeft: (Set<Gas>) -> Boolean,
        ) {
            val replaced = LinkedHashMap<Gas, Gas>()   // outgoing gas → replacement
            var allGoneAt: Double? = null              // runtime when every gas ran out

            /**
             * Gases at zero liters, also used to exclude them from replacement and gas choice.
             */
            val exhausted: Set<Gas> get() = left.filterValues { it <= 1e-9 }.keys
        }

        var budget: GasBudget? = null

        /**
         * Follows replacements up to 32 hops. Example: A→B→C returns C for A.
         */
        fun resolve(g: Gas): Gas { var current = g; repeat(32) { current = budget?.replaced?.get(current) ?: return current } ; return current }

        /**
         * Adds a leg, drawing its liters from the budget on open circuit. When the gas runs out
         * mid-leg it splits the leg, switches gas and finishes on the replacement.
         */
        fun add(kind: SegmentKind, to: Double, minutes: Double, gas0: Gas, mode: BreathingMode) {
            // Zero, negative or NaN minutes add nothing.
            if (!(minutes > 0)) return
            val budget = this.budget
            val gas = if (budget != null && !mode.isLoop) resolve(gas0) else gas0
            // Only open circuit draws from the budget.
            val remaining = if (budget != null && budget.allGoneAt == null && !mode.isLoop) budget.left[gas] else null
            if (budget != null && remaining != null) {
                val total = budget.liters(DiveSegment(kind, depth, to, minutes, runtime + minutes, gas, mode))
                if (total > remaining + 1e-9) {
                    // Other legs finish on the gas that runs out during them.
                    if (kind != SegmentKind.level && kind != SegmentKind.descent && !(remaining <= 1e-9)) {
                        addRaw(kind, to, minutes, gas, mode)
                        budget.left[gas] = 0.0
                        return
                    }
                    // Level and descent legs are split where the gas runs out, truncated to the second.
                    val fraction = if (remaining > 1e-9) {
                        // Forty halvings find the fraction of the leg that fits the remaining
                        // liters; with nothing left the fraction is 0.
                        var lo = 0.0; var hi = 1.0
                        repeat(40) {
                            val mid = (lo + hi) / 2
                            val part = budget.liters(DiveSegment(kind, depth, (to - depth) * mid + depth, minutes * mid, runtime + minutes * mid, gas, mode))
                            if (part > remaining) hi = mid else lo = mid
                        }
                        lo
                    } else 0.0
                    // Truncated to whole seconds. Example: a 5-minute leg at fraction 0.4337 gives
                    // 130.11 s, kept as 130 s, about 2.167 minutes.
                    val used = min(minutes, floor(minutes * fraction * 60 + 1e-6) / 60)
                    addRaw(kind, (to - depth) * (used / minutes) + depth, used, gas, mode)
                    budget.left[gas] = 0.0
                    // The replacement is chosen at the split depth, excluding empty gases and the
                    // outgoing one.
                    val next = budget.next(depth, runtime, budget.exhausted + gas)
                    if (next == null) {
                        // With no replacement the leg finishes on the outgoing gas, and allGoneAt
                        // is set when no gas has liters left.
                        if (!budget.anyLeft(budget.exhausted + gas)) budget.allGoneAt = runtime
                        addRaw(kind, to, minutes - used, gas, mode)   // stay on the outgoing gas
                        return
                    }
                    // The replacement is recorded so resolve finds it later; the switch and the
                    // rest of the leg go through add, so they also draw from the budget.
                    budget.replaced[gas] = next
                    add(SegmentKind.gasSwitch, depth, budget.switchMinutes, next, mode)
                    add(kind, to, minutes - used, next, mode)
                    return
                }
                budget.left[gas] = remaining - total
            }
            addRaw(kind, to, minutes, gas, mode)
        }

        /**
         * Exposes the tissues over the leg, advances runtime, records the segment with its end
         * runtime, and moves depth to the leg's end.
         */
        private fun addRaw(kind: SegmentKind, to: Double, minutes: Double, gas: Gas, mode: BreathingMode) {
            if (minutes <= 0) return
            expose(tissues, depth, to, minutes, gas, mode)
            runtime += minutes
            segments += DiveSegment(kind, depth, to, minutes, runtime, gas, mode)
            depth = to
        }

        companion object {
            // Open circuit exposes the whole leg to one gas; on the loop the leg is split into
            // steps of at most one meter, each on the inspired gas at its mid depth.
            fun expose(t: TissueState, from: Double, to: Double, minutes: Double, gas: Gas, mode: BreathingMode) {
                if (minutes > 0) {
                    if (!mode.isLoop) { t.expose(from, to, minutes, gas); return }
                    val d = to - from
                    // Example: a 9-meter leg gives 9 steps; a stop, where from equals to, gives
                    // one step at its depth.
                    val steps = max(1, abs(d).roundedUp().toInt())
                    val count = steps.toDouble()
                    val sub = minutes / count
                    for (i in 0 until steps) {
                        val a = from + i * d / count
                        val b = from + (i + 1) * d / count
                        t.expose(a, b, sub, mode.inspired(gas, (a + b) / 2, t.env))
                    }
                }
            }
        }
    }
}
