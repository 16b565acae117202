/*
 * Rounds to the nearest integer with ties away from zero: 2.5 → 3, -2.5 → -3.
 */
package com.rendavan.gasselection

import kotlin.math.abs
import kotlin.math.floor

// MARK: - Double 的四捨五入（.5 時遠離零）

internal fun Double.roundHalfUp(): Double {
    val fl = floor(this)
    val frac = this - fl
    return if (frac > 0.5 || (frac == 0.5 && this >= 0)) fl + 1.0 else fl
}

/*
 * Evaluates breathing mixes from ambient pressure at a depth, deriving ppO2, equivalent narcotic
 * depth and gas density, and tests them against phase-dependent limits and an isobaric
 * counter-diffusion (ICD) rule. violations gathers every limit a mix breaks. best filters
 * candidates through violations, ranks the rest with better and then lets the icd rule adjust the
 * pick. switchPoints runs best over a list of depths, passing each chosen mix on as the current
 * gas for the next depth. checkOverride applies the same limit and ICD checks to a manual mid-dive
 * switch, and adds checks on depth range, stop grid and neighbouring gases. The object holds no
 * state, so calls may come in any order.
 */
/** Deterministic gas selection and validation.
 *
 *  Hard limits (ppO2 by phase, END, density) and the ICD policy are enforced
 *  by the algorithms. A pure engine over the mixes planned for the dive.
 *  All depths are metres; ppO2/END/density in bar/m/(g/L).
 */
object GasSelector {

    // ── Core calculations ─────────────────────────────────────────────

    /** Inspired partial pressure of O2 at a depth (bar). */
    fun ppO2(m: Mix, atDepth: Double, ambient: Ambient): Double =
        m.o2 * ambient.pressure(atDepth)

    /** Fraction of the breathing gas credited as narcotic (He counts as 0). */
    fun narcoticFraction(m: Mix, o2Narcotic: Boolean): Double =
        if (o2Narcotic) 1 - m.he else m.n2 / 0.79

    /** Equivalent narcotic depth for an air-breathing diver (m). */
    fun end(m: Mix, atDepth: Double, o2Narcotic: Boolean,
            ambient: Ambient): Double {
        // The narcotic gas's partial pressure is turned back into a depth, so the result is the
        // depth at which air would give that same pressure; with o2Narcotic false, a mix with n2
        // 0.395 has fraction 0.5, so END is the depth whose pressure is half that at atDepth.
        val pAmb = ambient.pressure(atDepth)
        return ambient.depth(pAmb * narcoticFraction(m, o2Narcotic))
    }

    /** Breathing gas density at depth (g/L). */
    fun density(m: Mix, atDepth: Double, ambient: Ambient): Double =
        density(m, ambient.pressure(atDepth))

    fun density(m: Mix, atPressure: Double): Double {
        // Weights each gas's molar mass by its fraction, then scales linearly with pressure; air
        // (0.21 O2, 0.79 N2) averages 28.851, giving about 1.199 g/L per bar and 4.80 g/L at 4
        // bar.
        val avgMw = m.o2 * 31.998 + m.n2 * 28.014 + m.he * 4.003
        return avgMw / 24.06 * atPressure
    }

    // ── ICD policy ────────────────────────────────────────────────────

    /** The ICD violation for switching from `from` to `to`, or null when the
     *  switch is not an ICD.
     */
    fun icd(from: Mix, to: Mix): GasViolation? {
        // A null from icdRise ends here, so only real ICDs become violations.
        val (n2Inc, heDec) = icdRise(from, to) ?: return null
        return GasViolation.Icd(n2Inc, heDec)
    }

    /** Raw ICD numbers as (nitrogen rise, helium drop), or null when the switch
     *  is not an ICD. Requires a helium drop ≥ 0.01 and a nitrogen rise above
     *  0.005 + heliumDrop / 5.
     */
    fun icdRise(from: Mix, to: Mix): Pair<Double, Double>? {
        val heDec = from.he - to.he
        // A helium rise, no change or a drop under 0.01 is never an ICD.
        if (heDec < 0.01) return null
        val n2Inc = to.n2 - from.n2
        // Example: going from He 0.45/N2 0.34 to He 0.35/N2 0.50 gives a drop of 0.10 and a
        // threshold of 0.025, and the 0.16 nitrogen rise exceeds it, so the result is (0.16,
        // 0.10).
        return if (n2Inc > 0.005 + heDec / 5) n2Inc to heDec else null
    }

    // ── Validation ────────────────────────────────────────────────────

    /** All reasons `m` is unusable at `atDepth` in `phase`. Empty = valid. */
    fun violations(
        m: Mix,
        atDepth: Double,
        phase: DivePhase,
        maxPPO2: Double? = null,
        constraints: GasConstraints,
        ambient: Ambient,
    ): List<GasViolation> {
        val out = mutableListOf<GasViolation>()
        val ppo2 = ppO2(m, atDepth, ambient)
        // A per-gas cap replaces the phase default; the two adjustments below apply only when such
        // a cap was given.
        var cap = maxPPO2 ?: constraints.maxPPO2(phase)
        // A gas with its own ppO2 cap gets the stop tolerance on top of it
        // at a deco stop.
        if (maxPPO2 != null && phase == DivePhase.decoStop)
            cap += constraints.stopTolerance
        // On descent and at the bottom a gas's own cap never exceeds the
        // bottom ppO2 limit.
        if (maxPPO2 != null && (phase == DivePhase.descent || phase == DivePhase.bottom))
            cap = minOf(cap, constraints.bottomMaxPPO2)
        // Epsilon lets a value that sits at the cap, give or take rounding, pass.
        if (ppo2 > constraints.epsilon + cap)
            out += GasViolation.PpO2High(ppo2, cap)
        // Hypoxic check with a tolerance below the minimum ppO2.
        if (ppo2 < constraints.minPPO2 - constraints.hypoxicTolerance)
            out += GasViolation.Hypoxic(ppo2, constraints.minPPO2)
        // Each check runs whether or not an earlier one failed, so the list holds every broken
        // limit in the order ppO2, hypoxic, END, density.
        val end = end(m, atDepth, constraints.o2Narcotic, ambient)
        if (end > constraints.maxEND + constraints.epsilon)
            out += GasViolation.EndTooDeep(end, constraints.maxEND)
        val den = density(m, atDepth, ambient)
        if (den > constraints.maxDensity + constraints.epsilon)
            out += GasViolation.DensityTooHigh(den, constraints.maxDensity)
        return out
    }

    // ── Selection ─────────────────────────────────────────────────────

    /** Ranks two candidates: higher O2 → lower narcotic fraction →
     *  lower density. Returns true when `a` ranks before `b`.
     */
    internal fun better(
        a: Mix, b: Mix, depth: Double,
        c: GasConstraints,
        ambient: Ambient,
    ): Boolean {
        // O2 fractions within 1e-6 count as equal and fall through to the next key.
        if (abs(a.o2 - b.o2) > 1e-6) return a.o2 > b.o2
        val narcoticA = narcoticFraction(a, c.o2Narcotic)
        val narcoticB = narcoticFraction(b, c.o2Narcotic)
        if (abs(narcoticA - narcoticB) > 1e-6) return narcoticA < narcoticB
        val densityA = density(a, depth, ambient)
        val densityB = density(b, depth, ambient)
        // When densities are equal, false comes back both ways, which the comparator reads as a
        // tie.
        return densityA < densityB
    }

    // Sorts with a three-way comparator derived from a strict "less" predicate.
    private fun <T> List<T>.sortedBy(
        less: (T, T) -> Boolean,
    ): List<T> = sortedWith(Comparator { x, y -> when {
        // sortedWith is stable, so mixes tied on every key keep their order from the candidate
        // list.
        less(x, y) -> -1; less(y, x) -> 1; else -> 0 } })

    /** Picks the gas to breathe at `at` in `phase`. Gases carrying a
     *  forcedDepth are only taken by the ascent override below, never by
     *  the normal ranking.
     */
    fun best(
        at: Double,
        phase: DivePhase,
        current: Mix?,
        candidates: List<GasCandidate>,
        constraints: GasConstraints = GasConstraints(),
        ambient: Ambient = Ambient(),
    ): GasChoice {
        // Forced-depth override: on ascent or at a deco stop, a forced gas
        // whose depth has been reached and that has more O2 than the current
        // gas is switched to at once (richest first).
        if ((phase == DivePhase.ascent || phase == DivePhase.decoStop) && current != null) {
            val cur = current
            // A forced gas qualifies once the diver is at or shallower than its forced depth; it
            // is not run through violations.
            val forced = candidates
                .filter { !it.lost && it.forcedDepth?.let { fd -> at <= fd + 1e-6 } == true &&
                    it.mix.o2 > cur.o2 + 1e-6 }
                .maxByOrNull { it.mix.o2 }
            if (forced != null)
                // The switch is reported with any ICD as a warning but is never refused for it.
                return GasChoice(forced.mix, true, GasChoice.Reason.override,
                                 listOfNotNull(icd(cur, forced.mix)))
        }

        // Usable gases: not lost, no forced depth, and within all limits here.
        val usable = candidates.filter { it.forcedDepth == null && !it.lost &&
            violations(it.mix, at, phase, it.maxPPO2, constraints, ambient).isEmpty() }
        // The current gas is checked against its own candidate cap, if any.
        val curCap = current?.let { c -> candidates.firstOrNull { it.mix.isSame(c) }?.maxPPO2 }
        // The cap comes from the first candidate whose mix isSame as the current gas; if none
        // matches, the phase default applies.
        val currentViolations = current?.let { violations(it, at, phase, curCap, constraints, ambient) } ?: emptyList()
        val currentValid = current != null && currentViolations.isEmpty()

        val ascentRising = phase == DivePhase.ascent || phase == DivePhase.decoStop
        // Outside ascent and deco stops a valid current gas is always kept.
        if (current != null && currentValid && !ascentRising)
            return GasChoice(current, false, GasChoice.Reason.keepCurrent, emptyList())

        // While rising with a valid current gas, only switch to a richer gas.
        var pool = usable
        if (current != null && currentValid && ascentRising)
            // Only gases richer by more than 1e-6 stay, so a valid current gas is never traded for
            // an equal or leaner one while rising.
            pool = usable.filter { it.mix.o2 > current.o2 + 1e-6 }

        // The sort uses better, so ranked[0] has the most O2, then the lowest narcotic fraction,
        // then the lowest density.
        val ranked = pool.map { it.mix }
            .sortedBy { a, b -> better(a, b, at, constraints, ambient) }
        val top = ranked.firstOrNull() ?: run {
            // Emergency path — nothing safely breathable at this depth.
            if (current == null) {
                // With no current gas, the leanest non-lost candidate is taken, or Mix.air if
                // every candidate is lost; its violations are reported without any per-gas cap.
                val leanest = candidates.filter { !it.lost }.map { it.mix }
                    .minByOrNull { it.o2 } ?: Mix.air
                return GasChoice(leanest, true, GasChoice.Reason.noValidGas,
                    violations(leanest, at, phase, constraints = constraints, ambient = ambient))
            }
            // No alternative: stay on the current gas and report its failures,
            // or keepCurrent when the current gas is fine here.
            return GasChoice(
                current, false,
                if (currentValid) GasChoice.Reason.keepCurrent else GasChoice.Reason.noValidGas,
                currentViolations,
            )
        }

        // Reached when the best usable gas is the current one; it is kept with no warnings.
        if (current != null && top.isSame(current))
            return GasChoice(current, false, GasChoice.Reason.keepCurrent, emptyList())

        // A switch with a valid current gas is put down to more oxygen; otherwise to the current
        // gas failing its limits.
        var reason = if (currentValid) GasChoice.Reason.moreOxygen else GasChoice.Reason.currentInvalid
        // When the top two tie on O2, the reason names the key that broke the tie: narcotic
        // fraction if the two differ by more than 1e-6, otherwise density.
        if (ranked.size > 1 && abs(ranked[1].o2 - top.o2) < 1e-6 && currentValid)
            reason = if (abs(narcoticFraction(top, constraints.o2Narcotic)
                - narcoticFraction(ranked[1], constraints.o2Narcotic)) > 1e-6)
                GasChoice.Reason.lessNarcotic else GasChoice.Reason.lowerDensity

        var chosen = top
        var warnings = emptyList<GasViolation>()
        if (current != null) {
            // The ICD test runs only from an actual current gas.
            val wouldICD = icd(current, top)
            if (wouldICD != null) {
                // Prefer a ranked gas within icdO2Window of the top gas that
                // avoids the ICD; otherwise take the top gas with a warning.
                val nearer = ranked.firstOrNull {
                    // Ranked order makes this the highest-ranked ICD-free gas inside the window;
                    // with a window of 0.04 and a top gas of 0.50 O2, a 0.48 gas can qualify but a
                    // 0.45 one cannot.
                    top.o2 - it.o2 <= constraints.icdO2Window + 1e-9 && icd(current, it) == null
                }
                if (nearer != null) {
                    chosen = nearer
                    reason = GasChoice.Reason.avoidsICD
                } else {
                    warnings = listOf(wouldICD)
                }
            }
        }
        // Every path that reaches here marks a switch.
        return GasChoice(chosen, true, reason, warnings)
    }

    /** Walks the given depths starting on `from`, recording every switch
     *  and every point where no valid gas exists.
     */
    fun switchPoints(
        from: Mix,
        depths: List<Double>,
        phase: (Double) -> DivePhase = { _ -> DivePhase.decoStop },
        candidates: List<GasCandidate>,
        constraints: GasConstraints = GasConstraints(),
        ambient: Ambient = Ambient(),
    ): List<GasSwitchPoint> {
        val out = mutableListOf<GasSwitchPoint>()
        // Depths are taken in list order, and each choice becomes the current gas for the next, so
        // reordering the list changes the result.
        var cur = from
        for (d in depths) {
            val ph = phase(d)
            val choice = best(d, ph, cur, candidates, constraints, ambient)
            // Record both switches and points without a breathable gas.
            if (choice.switched || choice.reason == GasChoice.Reason.noValidGas)
                // A kept valid gas is not recorded; a noValidGas point is recorded even when the
                // gas does not change.
                out += GasSwitchPoint(d, choice)
            cur = choice.mix
        }
        return out
    }

    // ── Mid-dive override check ──────────────────────────────────────
    //
    // Errors make an override invalid; the ICD is the only warning.
    data class OverrideCheck(
        val errors: List<OverrideIssue>,
        val warnings: List<GasViolation>,
    ) { val isValid get() = errors.isEmpty() }

    /**
     * Each case carries the values needed to report it to the caller.
     */
    sealed class OverrideIssue {
        object Lost : OverrideIssue()
        data class OutOfRange(val min: Double, val max: Double) : OverrideIssue()
        data class NotDeeperThanRicher(val gas: Mix, val depth: Double) : OverrideIssue()
        data class NotShallowerThanLeaner(val gas: Mix, val depth: Double) : OverrideIssue()
        data class NotStopDepth(val increment: Double, val lastStop: Double) : OverrideIssue()
        data class Limit(val violation: GasViolation) : OverrideIssue()
    }

    /** Validate a mid-dive gas override. The caller tracks telemetry loss,
     *  decides descent/ascent, supplies the neighbouring gases, the ppO₂ cap,
     *  and the stop-depth increment + last-stop depth. */
    fun checkOverride(
        mix: Mix,
        depth: Double,
        descent: Boolean,
        previous: Mix?,
        lost: Boolean = false,
        maxPPO2: Double? = null,
        constraints: GasConstraints = GasConstraints(),
        ambient: Ambient = Ambient(),
        stopIncrement: Double = 3.0,
        lastStop: Double = 3.0,
        // Depths at or shallower than this are checked as deco stops.
        firstStopDepth: Double? = null,
        maxDepth: Double,
        // The override depth must be deeper than the richer neighbour's depth
        // and shallower than the leaner neighbour's depth.
        richer: Pair<Mix, Double>? = null,
        leaner: Pair<Mix, Double>? = null,
    ): OverrideCheck {
        val errors = mutableListOf<OverrideIssue>()
        // A lost gas does not stop the remaining checks; all errors are collected.
        if (lost) errors += OverrideIssue.Lost

        val phase: DivePhase
        if (descent) {
            phase = DivePhase.descent
            // On descent any depth between the surface and the maximum depth is allowed.
            if (depth <= constraints.epsilon || depth > maxDepth + constraints.epsilon)
                errors += OverrideIssue.OutOfRange(0.0, maxDepth)
        } else {
            // The phase chosen here decides which ppO2 cap violations applies below.
            phase = if (firstStopDepth != null && depth <= firstStopDepth + 1e-6)
                DivePhase.decoStop else DivePhase.ascent
            // Off the stop grid or shallower than the last stop, unless at the last stop itself.
            val offGrid = !(abs((depth / stopIncrement).roundHalfUp() * stopIncrement - depth) < 1e-6) ||
                !(depth >= lastStop - 1e-6)
            // A depth within 1e-6 of lastStop never gets this error, whatever the grid test says.
            if (offGrid && abs(depth - lastStop) > 1e-6)
                errors += OverrideIssue.NotStopDepth(stopIncrement, lastStop)
            // On ascent the depth must lie between the last stop and the maximum depth.
            if (depth > maxDepth + constraints.epsilon ||
                depth < lastStop - 1e-6)
                // A depth shallower than lastStop can therefore get both NotStopDepth and
                // OutOfRange.
                errors += OverrideIssue.OutOfRange(lastStop, maxDepth)
            // The override must be more than 1e-6 deeper than the richer gas's depth; with the
            // richer gas at 6 m, 6 m is rejected and 9 m passes.
            if (richer?.let { depth <= it.second + 1e-6 } == true)
                // richer is non-null here, since the condition above is true only then; the same
                // holds for leaner below.
                errors += OverrideIssue.NotDeeperThanRicher(richer!!.first, richer.second)
            if (leaner?.let { depth >= it.second - 1e-6 } == true)
                errors += OverrideIssue.NotShallowerThanLeaner(leaner!!.first, leaner.second)
        }

        // On descent this also applies the clamp of a per-gas cap to bottomMaxPPO2.
        for (v in violations(mix, depth, phase, maxPPO2, constraints, ambient))
            errors += OverrideIssue.Limit(v)

        // An ICD from the previous gas is only a warning and leaves isValid unchanged.
        val warnings = previous?.let { icd(it, mix) }?.let { listOf(it) } ?: emptyList()
        return OverrideCheck(errors, warnings)
    }
}
