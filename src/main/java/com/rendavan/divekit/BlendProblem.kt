/*
 * Holds the inputs of one gas-blending calculation as a mutable data class whose stored form goes
 * through BlendProblemSerializer. A multi-step plan is chained through afterFill: each executed
 * fill yields a fresh problem that starts from the new cylinder contents and updated supply
 * pressures. The strategy getters work out the strategy actually run from the chosen one and the
 * helium content of the start and target gases.
 */
package com.rendavan.divekit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/// One complete description of a blending job: empty cylinder, current
/// contents, target, available supplies and the equipment in use.
@Serializable(with = BlendProblemSerializer::class)
data class BlendProblem(
    var cylinderVolume: Double = 24.0,
    var startGas: Gas,
    var startPressure: Double,
    var targetGas: Gas,
    var targetPressure: Double,
    var supplies: List<BlendSupply>,
    var booster: Boolean = false,
    var boosterMaxOutput: Double = 300.0,
    var boosterMinSuction: Double = 10.0,
    var boosterOutletC: Double = 25.0,
    var allowDrain: Boolean = true,
    var strategy: BlendStrategy = BlendStrategy.leastHelium
) {
    companion object;

    /// Apply one executed fill and return the problem for the next step:
    /// the filled cylinder becomes the new starting content, and each
    /// non-compressor supply found in `used` takes over the pressure
    /// reported there. Compressors are left untouched.
    fun afterFill(gas: Gas, pressure: Double, used: List<BlendSupply>): BlendProblem {
        // The copy keeps the volume, target, booster settings and strategy; supplies is then
        // reassigned on the copy only, so the receiver's own list stays as it was.
        val next = copy(startGas = gas, startPressure = pressure)
        // Matching is by id, and the order follows the original list. A supply missing from `used`
        // keeps its old pressure, the first match wins when `used` repeats an id, and entries with
        // unknown ids are ignored.
        next.supplies = supplies.map { supply ->
            if (supply.isCompressor) supply
            else used.find { it.id == supply.id }?.let { supply.copy(pressure = it.pressure) } ?: supply
        }
        return next
    }

    /// Least-helium is only offered when the start or target gas holds helium.
    val offersLeastHelium: Boolean get() = startGas.he > 0 || targetGas.he > 0

    /// The strategy the solver really runs: least-helium falls back to
    /// simplest where it isn't offered.
    val effectiveStrategy: BlendStrategy
        get() = if (strategy == BlendStrategy.leastHelium && !offersLeastHelium) BlendStrategy.simplest
                else strategy

    /**
     * False only for custom, which is also what a stored `autoOrder == false` decodes to.
     */
    internal val autoOrder: Boolean get() = effectiveStrategy != BlendStrategy.custom
}
