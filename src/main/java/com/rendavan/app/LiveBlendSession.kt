package com.rendavan.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rendavan.divekit.BlendLive
import com.rendavan.divekit.BlendPlan
import com.rendavan.divekit.BlendPlanStep
import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.BlendThermalModel
import com.rendavan.divekit.CoolingMode
import com.rendavan.divekit.Gas
import com.rendavan.divekit.GasBlender
import com.rendavan.divekit.GasModel
import com.rendavan.divekit.ThermalCalibration
import com.rendavan.divekit.ThermalState
import com.rendavan.divekit.ThermalTank
import com.rendavan.divekit.format

// MARK: - 当前时刻 epoch 毫秒

fun nowMs(): Long = System.currentTimeMillis()

/*
 * Runs a blend plan step by step while the tank is filled, keeping a thermal model of the tank so
 * gauge readings can be turned into settled pressures. Each step goes from Ready to Filling
 * (start), then to Stopped (stop), then either back to Ready on the same step (topUpMore) or to
 * the next step (next), ending in Done. Four pieces of state carry a step through these calls:
 * state and stateTime, fillFrom, stopState and the recorded fill rates. Learned calibration and
 * re-planning happen only when a step is settled. Fields held in Compose state recompose the UI
 * when they are reassigned.
 */
/** Follows a blend plan step by step while the tank is filled, tracking the
 *  tank's thermal state so gauge readings can be turned into settled pressures.
 */
class LiveBlendSession(
    val problem: BlendProblem,
    plan: BlendPlan,
    val gasModel: GasModel,
    val ambientC: Double,
    val cooling: CoolingMode,
    val tank: ThermalTank,
    val calibrationKey: String,
    calibration: ThermalCalibration,
    now: Long = nowMs(),
) {
    /**
     * Filling and Stopped carry epoch-millisecond times that are later turned into elapsed
     * minutes. Ready means the current step waits for start. Done is set once index runs past the
     * last step.
     */
    sealed class Phase {
        data object Ready : Phase()
        data class Filling(val since: Long) : Phase()
        data class Stopped(val at: Long) : Phase()
        data object Done : Phase()
    }

    /**
     * Keeps the plan as given. steps can later be rewritten by resolveRemaining, and basePlan is
     * not.
     */
    val basePlan: BlendPlan = plan

    /**
     * Always replaced with a modified copy, so the change is seen as a state update. Its outlet
     * temperature reaches the model at once through outletC, but heat and cool factors learned
     * here do not, because model reads the fixed modelFactors.
     */
    var calibration by mutableStateOf(calibration)
    /** The heat and cool factors this session forecasts with, fixed at the start. */
    val modelFactors: Pair<Double, Double> = Pair(calibration.heatFactor, calibration.coolFactor)

    /**
     * A leading drain step with card 0 is present only when the plan has drainTo, so index 0 is
     * not always a fill.
     */
    var steps by mutableStateOf(liveSteps(plan))

    /**
     * When index equals steps.size, current returns null and every step-driven method returns
     * early.
     */
    var index by mutableStateOf(0)
    var phase by mutableStateOf<Phase>(Phase.Ready)
    val startedAt = now

    // —— thermal state gauging the tank right now ——
    var stateTime = now

    /** Supplies left, updated as steps are taken. */
    var supplies by mutableStateOf(problem.supplies)

    /** Measured displayed-vs-modeled offset, sampled as running raw readings. */
    var offset by mutableStateOf(0.0)
    /**
     * Each entry holds the minutes since the stop, the offset at that moment, and the modelled
     * gauge value (reading minus offset). It is cleared whenever a fill starts or a step is
     * settled.
     */
    private val alignments = mutableListOf<Triple<Double, Double, Double>>()
    /**
     * Both are reset at the start of every next call. resolveFailed is set only when re-planning
     * returns no plan.
     */
    var resolveNote by mutableStateOf<String?>(null)
    var resolveFailed by mutableStateOf(false)

    /** Filling-step rate per fill path, this session. */
    private val fillRates = HashMap<FillKind, Double>()
    /**
     * fillFrom is the state when the fill began, and stopState and stopReading are captured by
     * stop. next clears all three. learn, measuredShell and the trajectories return early while
     * any of them is null.
     */
    var fillFrom: ThermalState? = null
    var stopState: ThermalState? = null
    var stopReading: Double? = null
    var fillHoldUntil: Long? = null

    /**
     * The starting state is the plan's start pressure and gas at rest, built with the same factors
     * as modelFactors.
     */
    var state: ThermalState = BlendThermalModel(
        tank, gasModel, ambientC, cooling, calibration.heatFactor, calibration.coolFactor
    ).rested(plan.startPressure, plan.startGas)

    enum class FillKind { decant, booster, compressor, drain }

    /**
     * A new model is built on every access. Its outlet temperature is 0.0 when no step is current
     * or the step has no outlet temperature (decant or drain).
     */
    val model: BlendThermalModel
        get() = BlendThermalModel(tank, gasModel, ambientC, cooling, modelFactors.first, modelFactors.second).also {
            it.outletC = current?.let { step -> outletC(step) } ?: 0.0
        }

    /** Where the shell is now: resting on the pressure it holds, since we
     *  stepped away from last. */
    fun restingState(now: Long): ThermalState =
        model.step(state.copy(), minutes = (now - stateTime) / 60000.0)

    val current: LiveStep? get() = steps.getOrNull(index)
    val isLast: Boolean get() = index >= steps.size - 1
    val upcoming: LiveStep? get() = steps.getOrNull(index + 1)
    /**
     * Uses the last step's recorded actual pressure and falls back to the modelled settled
     * pressure before that step is done.
     */
    val finalPressure: Double get() = steps.lastOrNull()?.actual ?: state.settled

    /**
     * A full drain never enters Filling, because next settles it directly. For any other step, the
     * tank is brought forward to now, then the baseline and the hold are fixed.
     */
    fun start(now: Long = nowMs()) {
        val step = current ?: return
        if (isFullDrain(step)) return
        state = restingState(now)
        stateTime = now
        fillFrom = state
        offset = 0.0
        alignments.clear()
        // A planned fill holds for the model's estimate; a drain holds for ten seconds.
        fillHoldUntil = step.plan?.let {
            val rate = expectedRate(step)
            val cap = BlendThermalModel.fillHoldCap(it.pressureAfter - state.settled, rate)
            now + (model.fillHoldSeconds(
                state.copy(), it.gas, it.pressureAfter,
                sourcePressure(it), maxSeconds = cap) * 1000).toLong()
        } ?: (now + 10_000)
        phase = Phase.Filling(now)
    }

    /** The fill in progress: rate in use, the state and stop reading if stopped
     *  now, and minutes since the fill began. Null unless a fill is running. */
    fun filling(now: Long): FillNow? {
        // Rate is the smaller of the rate inferred from the pressure gap and the elapsed time, and
        // the rate this path is expected to run at. Fills use the model's stop reading, and drains
        // use its drain reading.
        val filling = phase as? Phase.Filling ?: return null
        val step = current ?: return null
        val from = fillFrom ?: return null
        val elapsed = minutes(filling.since, now)
        val rate = minOf(
            BlendThermalModel.fillRate(kotlin.math.abs(step.target - from.settled), elapsed),
            expectedRate(step))
        val plan = step.plan
        if (plan != null) {
            val result = model.stopReading(from.copy(), plan.gas, plan.pressureAfter, rate, sourcePressure(plan))
            return FillNow(rate, result.state, result.reading, elapsed)
        }
        val result = model.drainReading(from.copy(), step.target, rate)
        return FillNow(rate, result.state, result.reading, elapsed)
    }

    /**
     * The rate is stored per fill path, so the next fill on the same path starts from it through
     * expectedRate. A new stop also clears any shell temperature entered before.
     */
    fun stop(now: Long = nowMs()) {
        if (phase !is Phase.Filling) return
        val f = filling(now) ?: return
        stopState = f.state
        stopReading = f.stop
        current?.let { fillRates[fillKind(it)] = f.rate }
        stopRate = f.rate
        measuredShellC = null
        state = f.state.copy()
        stateTime = now
        phase = Phase.Stopped(now)
    }

    /** A shell temperature read after the stop, learned as an outlet
     *  calibration. Returns false when it can't be paired with the stop. */
    fun measuredShell(c: Double, now: Long = nowMs()): Boolean {
        // Only compressor or booster fills qualify, since only they have an outlet temperature.
        // The sample pairs the measured shell temperature with the minutes since the stop.
        val stopped = phase as? Phase.Stopped ?: return false
        val plan = current?.plan ?: return false
        if (outletC(current!!) == null) return false
        val from = fillFrom ?: return false
        val stop = stopState ?: return false
        val rate = stopRate ?: return false
        val sample = ThermalCalibration.outletSample(
            model, from.copy(), plan.gas, stop.settled, rate, minutes(stopped.at, now), c) ?: return false
        // The new outlet value changes the model's outletC at once, so stopState is rebuilt from
        // the fill start with it.
        calibration = calibration.copy().apply { addOutlet(sample) }
        measuredShellC = c
        stopState = model.stopReading(from.copy(), plan.gas, stop.settled, rate).state
        return true
    }

    /** The fill rate at the last stop. */
    var stopRate: Double? = null

    /** The shell temperature last entered after a stop. */
    var measuredShellC by mutableStateOf<Double?>(null)

    /** Records the offset and reading when the diver aligns the gauge after a stop. */
    fun aligned(now: Long = nowMs()) {
        // Does nothing unless stopped. The modelled gauge is saved with the offset, so learn can
        // later split the reading back into model and offset.
        val c = cooling(now) ?: return
        alignments.add(Triple(c.minutes, offset, c.reading - offset))
    }

    /** Learns heat and cool factors and the offset from the stop and the
     *  alignments. Mutating the live copy keeps this tank's next fill on the
     *  factor it just learned. */
    private fun learn(settled: Double) {
        // Needs at least one alignment. The heat sample compares the stop reading with the settled
        // pressure. A cool sample needs alignments at least one minute apart: at 0.5 and 2.0
        // minutes the 1.5-minute span gives one, and at 0.5 and 1.2 minutes it is null.
        if (alignments.isEmpty()) return
        val step = current ?: return
        val f = fillFrom ?: return; val s = stopState ?: return; val read = stopReading ?: return
        val m = model
        val heat = ThermalCalibration.heatSample(
            m, s.gas, read, settled, s.gasC, f.gasC, modelFactors.first)
        val first = alignments.first(); val last = alignments.last()
        val cool = if (last.first - first.first >= 1.0)
            ThermalCalibration.coolSample(
                kotlin.math.abs(first.third - step.target) to kotlin.math.abs(last.third - step.target),
                kotlin.math.abs(first.third + first.second - settled) to
                    kotlin.math.abs(last.third + last.second - settled),
                last.first - first.first,
                modelFactors.second) else null
        // The last alignment's offset is stored with the samples.
        calibration = calibration.copy().apply { add(heat, cool, alignments.lastOrNull()?.second ?: offset) }
    }

    /** Settle on the current reading and offer the same step again. */
    fun topUpMore(now: Long = nowMs()) {
        // Settles the current reading but leaves index unchanged, so start can run the same step
        // again from the new state.
        val c = cooling(now) ?: return
        val step = current ?: return
        learn(c.settled)
        state = actualState(c, step.gas)
        stateTime = now
        offset = 0.0
        alignments.clear()
        phase = Phase.Ready
    }

    /**
     * A full drain is settled without a stop. For any other step, next returns unchanged unless
     * the phase is Stopped, apart from clearing the resolve flags.
     */
    fun next(now: Long = nowMs()) {
        resolveNote = null; resolveFailed = false
        val step = current ?: return
        val rewritten = steps.toMutableList()
        if (isFullDrain(step)) {
            val resting = restingState(now)
            // A full drain leaves the tank at the target pressure, gas at wall temperature.
            state = ThermalState(step.target, resting.gas, resting.wallC, resting.wallC)
            stateTime = now
            rewritten[index] = step.copy(done = true, actual = step.target)
        } else {
            val c = cooling(now) ?: return
            learn(c.settled)
            state = actualState(c, step.gas)
            stateTime = now
            rewritten[index] = step.copy(done = true, actual = c.settled)
            // Only planned fills use up supply gas. Drains leave supplies as they are.
            step.plan?.let { spent ->
                supplies = BlendLive.supplies(supplies, listOf(spent))
            }
        }
        steps = rewritten
        offset = 0.0; alignments.clear(); fillFrom = null; stopState = null; stopReading = null
        index += 1
        // Past the last step the session ends without re-planning.
        if (index >= steps.size) { phase = Phase.Done; return }
        resolveRemaining()
        phase = Phase.Ready
    }

    /** The state after the stop, settled at the measured pressure. When the
     *  settled pressure moved, the gas is re-blended as a top-up from where the
     *  fill began. */
    private fun actualState(c: Cooling, gas: Gas?): ThermalState {
        // The cooled pressure differs from the computed settled pressure only when an offset was
        // applied. In that case the mix is rebuilt as a top-up from the fill-start gas, up to the
        // higher of the two pressures.
        val s = c.state.copy()
        val f = fillFrom
        if (gas != null && f != null && kotlin.math.abs(c.settled - s.settled) > 1e-6) {
            s.gas = GasBlender(gasModel, ambientC).topUp(
                f.gas, f.settled, gas, maxOf(c.settled, f.settled)) }
        s.settled = c.settled
        return s
    }

    /** Re-plans the remaining steps from what actually got in when the last
     *  step landed off its planned pressure, keeping each gas's original added
     *  amount for display. */
    private fun resolveRemaining() {
        // Re-plans only when the finished step missed its planned pressure by more than 0.05. For
        // example, planned 200 and actual 201.3 gives delta 1.3, which triggers a re-plan.
        if (index <= 0) return
        val finished = steps[index - 1]
        val planned = finished.plan?.pressureAfter ?: finished.target
        val actual = finished.actual ?: return
        val delta = actual - planned
        if (kotlin.math.abs(delta) <= 0.05) return   // it went where we said
        val pending = steps.subList(index, steps.size).toList()
        val pendingIds = pending.mapNotNull { it.plan?.supplyID }
        if (pendingIds.isEmpty()) return   // nothing left to re-plan
        // The new plan starts from the tank's actual gas and pressure, with the supplies still
        // left, limited to the supply IDs of the pending steps.
        val plan = BlendLive.resolve(
            problem, state.gas, state.settled, supplies, pendingIds, gasModel, ambientC) ?: run {
                // No plan from here; flag it for the UI.
                resolveFailed = true
                return
            }
        // Card numbers continue from the first pending step. Each new step takes the originalAdded
        // of the first old pending step with the same gas. removeAt stops one old step from
        // matching twice.
        var rewritten = liveSteps(plan, pending.firstOrNull()?.card ?: 1).toMutableList()
        var replacements = pending.mapNotNull { it.plan }.toMutableList()
        for (i in rewritten.indices) {
            val gas = rewritten[i].plan?.gas ?: continue
            val match = replacements.indexOfFirst { it.gas == gas }
            if (match < 0) continue
            val originalAdded = pending.firstOrNull { it.plan === replacements[match] }?.originalAdded
                ?: replacements[match].added
            rewritten[i] = rewritten[i].copy(originalAdded = originalAdded)
            replacements.removeAt(match)
        }
        // Finished steps stay as they are, and only the tail after index is swapped.
        steps = steps.subList(0, index) + rewritten
        // One note if the next step's added amount moved.
        val first = rewritten.firstOrNull()?.plan
        val before = rewritten.firstOrNull()?.originalAdded
        // A note is written only when the first re-planned step's added amount moved by more than
        // 0.05. The sign of delta picks the wording, and the shown amount is always positive.
        if (first != null && before != null && kotlin.math.abs(first.added - before) > 0.05) {
            resolveNote = if (delta > 0)
                locf("上一步多了 %@，这步已改为 %@（原 %@）",
                    format("%.1f bar", delta), format("%+.1f", first.added), format("%+.1f", before))
            else
                locf("上一步少了 %@，这步已改为 %@（原 %@）",
                    format("%.1f bar", -delta), format("%+.1f", first.added), format("%+.1f", before))
        }
    }

    /** The fill in progress: rate, state and stop reading if stopped now, and
     *  minutes since the fill began. */
    data class FillNow(val rate: Double, val state: ThermalState, val stop: Double, val minutes: Double)

    /** A forecast curve, the state now, and minutes elapsed. */
    data class Trajectory(val points: List<Pair<Double, ThermalState>>, val state: ThermalState, val now: Double)

    /** Forecast of the current step from rest: the fill at the expected rate,
     *  then a cooling tail. */
    fun expectedTrajectory(now: Long): List<Pair<Double, ThermalState>> {
        /**
         * dur is the pressure gap divided by the rate, at least 0.1 minutes, with about 60 samples
         * and no sample shorter than 0.05 minutes. A 50 gap at rate 10 gives 5 minutes and dt ≈
         * 0.083. A full drain instead shows 5 minutes of cooling at 5-second steps.
         */
        val step = current ?: return emptyList()
        val resting = restingState(now)
        val m = model
        val rate = expectedRate(step)
        val target = step.target
        val abs = kotlin.math.abs(target - resting.settled)
        val dur = maxOf(0.1, abs / rate)
        val dt = maxOf(0.05, dur / 60)
        if (isFullDrain(step))
            return m.trajectory(resting, minutes = 5.0, every = 1.0 / 12)
        val points = run(m, resting, step, rate, dur, dt)
        val end = points.lastOrNull() ?: return points
        /**
         * The cooling tail lasts half the fill time, at least one minute. Its times are shifted by
         * the fill's end time, and its first sample is dropped at the join.
         */
        val tail = m.trajectory(end.second.copy(), minutes = maxOf(1.0, dur * 0.5), every = dt)
        return points + tail.drop(1).map { (end.first + it.first) to it.second }
    }

    /** The cooling curve after the stop, with minutes since it; null unless stopped. */
    fun settlingTrajectory(now: Long): Pair<List<Pair<Double, ThermalState>>, Double>? {
        // The span is at least 10 minutes and stays 5 minutes ahead of now, with 80 intervals. For
        // example, 7 minutes after the stop gives a 12-minute span sampled every 0.15 minutes.
        val stopped = phase as? Phase.Stopped ?: return null
        val anchor = stopState ?: return null
        val elapsed = minutes(stopped.at, now)
        val span = maxOf(10.0, 5 + elapsed)
        return model.trajectory(anchor.copy(), minutes = span, every = span / 80) to elapsed
    }

    /** The running fill's forecast curve with a cooling tail, the state now and
     *  minutes elapsed; null unless a fill is running. */
    fun fillingTrajectory(now: Long): Trajectory? {
        val (nowState, rate, elapsed) = fillingNow(now) ?: return null
        val step = current ?: return null
        val from = fillFrom ?: return null
        val m = model
        val abs = kotlin.math.abs(step.target - from.settled)
        // The fill curve runs at least to now, so the current state always lies on it, even when
        // the fill overruns its estimate.
        val total = maxOf(elapsed, maxOf(0.1, abs) / rate)
        val dt = maxOf(0.05, total / 60)
        val points = run(m, from, step, rate, total, dt)
        val end = points.lastOrNull() ?: return null
        val tail = m.trajectory(end.second.copy(), minutes = maxOf(1.0, total * 0.5), every = dt)
        return Trajectory(points + tail.drop(1).map { (end.first + it.first) to it.second }, nowState, elapsed)
    }

    /** One fill or drain trajectory for a step. */
    private fun run(
        m: BlendThermalModel, from: ThermalState, step: LiveStep,
        rate: Double, minutes: Double, dt: Double,
    ): List<Pair<Double, ThermalState>> {
        // Drains run with a negative rate, no gas and no source pressure, toward the step's
        // target.
        val plan = step.plan
        return if (plan != null)
            m.trajectory(from.copy(), plan.gas, rate, minutes, plan.pressureAfter, sourcePressure(plan), dt)
        else
            m.trajectory(
                from.copy(),
                null,
                -rate,
                minutes,
                step.target,
                null,
                dt,
            )
    }

    /** State integrated to now, its rate, and how long it's been filling. The
     *  rate is capped by the step's expected rate. */
    private fun fillingNow(now: Long): Triple<ThermalState, Double, Double>? {
        // A rate is inferred from progress and capped at the expected rate. A 30 gap after 5
        // minutes with an expected rate of 10 gives min(10, 6) = 6. At zero elapsed time the
        // expected rate is used.
        val filling = phase as? Phase.Filling ?: return null
        val step = current ?: return null
        val from = fillFrom ?: return null
        val elapsed = minutes(filling.since, now)
        val abs = kotlin.math.abs(step.target - from.settled)
        val expected = expectedRate(step)
        val rate = if (elapsed > 0.0) minOf(expected, maxOf(0.1, abs) / elapsed) else expected
        val m = model
        val plan = step.plan
        return Triple(
            if (plan != null) m.step(from.copy(), plan.gas, rate, elapsed, plan.pressureAfter, sourcePressure(plan))
            else m.step(
                from.copy(),
                null,
                -rate,
                elapsed,
                step.target,
            ),
            rate, elapsed
        )
    }

    /** What the gauge shows after the stop: the state now, the reading with
     *  offset, the settled pressure behind it, and minutes since the stop. */
    data class Cooling(val state: ThermalState, val reading: Double, val settled: Double, val minutes: Double)

    /**
     * The tank cools from stopState for the minutes since the stop. With no offset the stop's
     * settled pressure is reused. Otherwise the settled pressure is derived again from the offset
     * reading.
     */
    fun cooling(now: Long): Cooling? {
        val stopped = phase as? Phase.Stopped ?: return null
        val s = stopState ?: return null
        val at = minutes(stopped.at, now)
        val m = model
        val cool = m.step(s.copy(), minutes = at)
        // The reading includes the measured offset.
        val stop = m.gauge(cool) + offset
        // With an offset, the settled pressure is recomputed from the offset reading.
        return Cooling(cool, stop, if (offset == 0.0) s.settled else m.settled(stop, cool.gas, cool.gasC), at)
    }

    /** Which path delivers this step. */
    fun fillKind(step: LiveStep): FillKind {
        // A step without a plan is a drain. Compressor takes priority over booster, and anything
        // else is a decant.
        val plan = step.plan ?: return FillKind.drain
        return when { plan.isCompressor -> FillKind.compressor; needsBooster(plan) -> FillKind.booster; else -> FillKind.decant }
    }
    /**
     * Needs the problem to allow a booster. A null source pressure counts as infinite, so such a
     * step never needs one. A source of 180 for a 200 target needs a booster, because 180 < 200.5.
     */
    fun needsBooster(st: BlendPlanStep) = !st.isCompressor && problem.booster && (st.sourceBefore ?: Double.POSITIVE_INFINITY) < st.pressureAfter + 0.5

    /** Expected rate for the step, from rates seen on its path this session. */
    fun expectedRate(step: LiveStep): Double =
        if (step.isDrain) BlendThermalModel.expectedDrainRate(fillRates[FillKind.drain])
        else BlendThermalModel.expectedFillRate(fillRates[fillKind(step)])

    /** When the current fill's hold ends; null unless filling. */
    fun fillHoldEnd(): Long? = if (phase is Phase.Filling) fillHoldUntil else null

    /** Mean source pressure over a decant step; null for compressor or booster fills. */
    fun sourcePressure(st: BlendPlanStep): Double? {
        // Averages source pressure before and after, using the before value when after is missing:
        // 200 and 150 give 175. Returns null for compressor or booster fills.
        if (st.isCompressor || needsBooster(st)) return null
        return st.sourceBefore?.let { it to (st.sourceAfter ?: it) }?.let { (a, b) -> (a + b) / 2 }
    }

    fun outletC(step: LiveStep): Double? {
        val plan = step.plan ?: return null
        // Looks in the remaining supplies first, then in the original problem, and falls back to
        // 25.0. A calibrated outlet temperature always overrides the commanded one.
        val commanded = if (plan.isCompressor) (supplies.find { it.id == plan.supplyID }
                ?: problem.supplies.find { it.id == plan.supplyID })?.outletC ?: BlendSupply.defaultOutletC
            else if (needsBooster(plan)) problem.boosterOutletC
            else return null
        return calibration.outletC ?: commanded
    }

    companion object {
        /** Upper gas temperature limit for stops, in °C. */
        const val stopMaxGasC = 55.0

        /**
         * Cards count only steps with cascadeIndex ≤ 1. With cardStart 1 and cascade indices 0, 1,
         * 2, 1, the cards are 1, 2, 2, 3.
         */
        fun liveSteps(plan: BlendPlan, cardStart: Int = 1): List<LiveStep> {
            val list = mutableListOf<LiveStep>()
            plan.drainTo?.let { list.add(LiveStep(plan = null, target = it, card = 0)) }
            // Cascade steps after the first share their card number.
            var card = cardStart - 1
            for (step in plan.steps) {
                if (step.cascadeIndex <= 1) card++
                list.add(LiveStep(plan = step, target = step.pressureAfter, card = card))
            }
            return list
        }

        /**
         * Clamped at zero, so a clock reading earlier than the start time yields 0 rather than
         * negative minutes.
         */
        fun minutes(from: Long, to: Long): Double = maxOf(0.0, (to - from) / 60000.0)

        /**
         * A drain counts as full when its target is at most 1.0. Such steps skip the Filling
         * phase.
         */
        fun isFullDrain(step: LiveStep) = step.isDrain && step.target <= 1.0
    }
}
