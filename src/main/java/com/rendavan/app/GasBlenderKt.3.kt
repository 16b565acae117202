/*
 * Adds two actions to BlenderStore and a standalone range helper. Applying a pair runs in order:
 * settings first, then a problem edit, then onBack. Rounding reads the settings and problem and
 * writes back through storeProblem. For example, with step 10, displayed ends of 12.34 and 56.78
 * become 12.4 and 56.7.
 */
package com.rendavan.app

import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.PressureUnit

/**
 * Applies a settings/problem pair: stores the settings, copies the booster-related
 * fields of the problem into the current one, then leaves via [onBack].
 */
fun BlenderStore.applySettingsAndProblem(
    pair: Pair<BlenderSettings, BlendProblem>,
    onBack: () -> Unit,
) {
    updateSettings(pair.first)
    // Only these five fields come from the pair, and every other field of the current problem
    // keeps its value.
    editProblem {
        booster = pair.second.booster
        allowDrain = pair.second.allowDrain
        boosterMaxOutput = pair.second.boosterMaxOutput
        boosterMinSuction = pair.second.boosterMinSuction
        boosterOutletC = pair.second.boosterOutletC
    }
    // Runs last, so both updates are already made when the caller leaves.
    onBack()
}

/**
 * Rounds the problem's inputs with the current settings and stores the result only
 * when it differs. Skipped while a live tank is linked.
 */
fun BlenderStore.roundBlenderInputs() {
    if (live != null) return
    val rounded = settings.roundingInputs(problem)
    if (rounded != problem) storeProblem(rounded)
}

/**
 * The part of [range] shown in display units, with both ends pulled inward to the
 * nearest multiple of 1 / [step].
 */
fun shownPressureRange(
    unit: PressureUnit,
    step: Double,
    range: ClosedFloatingPointRange<Double>,
): ClosedFloatingPointRange<Double> =
    Math.ceil(unit.display(range.start) * step) / step..
        Math.floor(unit.display(range.endInclusive) * step) / step
