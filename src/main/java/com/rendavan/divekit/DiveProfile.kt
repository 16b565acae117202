/*
 * A serializable, mutable set of dive-planning settings for one open-circuit, closed-circuit or
 * semi-closed profile: gradient factors, breathing rates, ppO2 limits, speeds and rebreather
 * fields. Each nullable field with a "Value" or "Rule" suffix is paired with a non-null property
 * below that supplies a fallback when it is null. The companion's migrating functions fill those
 * nulls on copies, using global settings or saved plans. clampedValues produces a copy with its
 * numbers forced into InputRange, and applied copies that clamped result into a PlannerSettings
 * for a plan.
 */
package com.rendavan.divekit

import kotlin.math.abs
import kotlinx.serialization.Serializable

/**
 * Null in waterType, minPPO2Value, bailoutMaxPPO2Value, reserveRule and bailoutCapable means the
 * value was never chosen. That is why the migration functions only touch nulls and leave explicit
 * choices alone.
 */
@Serializable
data class DiveProfile(
    override var id: String = newId(),
    var name: String = "",
    var kind: ProfileKind = ProfileKind.oc,
    var modifiedAt: Long = nowMillis(),

    var gfAir: GFPair = GFPair(0.30, 0.80),
    var gfNormoxic: GFPair = GFPair(0.30, 0.70),
    var gfHypoxic: GFPair = GFPair(0.20, 0.70),
    var gfBailout: GFPair = GFPair(0.40, 0.85),
    var rmvBottom: Double = 20.0,
    var rmvDeco: Double = 15.0,
    var maxPPO2Bottom: Double = 1.4,
    var maxPPO2Deco: Double = 1.6,
    var descentRate: Double = 20.0,
    var ascentRate: Double = 9.0,
    var decoAscentRate: Double = 10.0,
    var lastStopDepth: Double = 3.0,

    var waterType: WaterType? = null,
    var minPPO2Value: Double? = null,
    var bailoutMaxPPO2Value: Double? = null,
    @Serializable(TolerantReserveRuleSerializer::class)
    var reserveRule: GasReserveRule? = null,
    var buddyReserve: Boolean = false,
    var buddyRMV: Double = 20.0,
    var diluent: Tank? = null,
    var oxygen: Tank? = null,
    var lowSetpoint: Double = 0.7,
    var highSetpoint: Double = 1.3,
    var decoSetpoint: Double? = null,
    var decoSetpointDepth: Double? = null,
    var bailoutCapable: Boolean? = null,
    var ccrBrandID: String? = null,
    var ccrModelID: String? = null,
    @Serializable(TolerantCCRTypeSerializer::class)
    var ccrType: CCRType? = null,
    @Serializable(TolerantCCRMountSerializer::class)
    var ccrMount: CCRMount? = null,
    var ccrChecked: Boolean? = null,
    var scrMode: SCRMode = SCRMode.passive,
    var supply: Tank? = null,
    var flowRate: Double = 10.0,
    var exhaustRatio: Double = 10.0,
    var oxygenConsumption: Double = 1.0,
    var loopRMV: Double = 20.0,
) : Identifiable {
    companion object {
        const val defaultDecoSetpoint = 1.6
        const val defaultDecoSetpointDepth = 21.0
        /**
         * migratingDecoAscentRate treats a stored deco ascent rate equal to this value as the old
         * setting and replaces it with 10.0.
         */
        const val formerDecoAscentRate = 3.0
        const val newMachineDecoSetpointDepth = 9.0

        /**
         * Sets water, min ppO2, bailout max ppO2 and reserve explicitly, so new profiles never
         * depend on the getter fallbacks. Note that water here is en13319, while the water getter
         * falls back to salt.
         */
        fun make(name: String, kind: ProfileKind, id: String = newId(), modifiedAt: Long = nowMillis()): DiveProfile {
            return DiveProfile(
                id = id,
                name = name,
                kind = kind,
                modifiedAt = modifiedAt,
                waterType = WaterType.en13319,
                minPPO2Value = 0.18,
                bailoutMaxPPO2Value = 1.6,
                reserveRule = GasReserveRule.default,
            )
        }

        fun defaultOC(): DiveProfile {
            return make(name = "默认 OC", kind = ProfileKind.oc)
        }

        /**
         * Assigning canBeBailout writes a non-null false to bailoutCapable, so
         * migratingBailoutFlags will never overwrite it later. The deco setpoint depth becomes 9 m
         * instead of the 21 m default.
         */
        fun newMachine(name: String = "CCR"): DiveProfile {
            return make(name = name, kind = ProfileKind.cc).apply {
                canBeBailout = false
                ccrChecked = true
                decoSetpointDepth = newMachineDecoSetpointDepth
            }
        }

        /**
         * Each profile is copied, so the input objects stay unchanged. Only profiles whose
         * minPPO2Value is null receive the global value, clamped to the allowed range.
         */
        fun migratingMinPPO2(profiles: List<DiveProfile>, global: Double): List<DiveProfile> {
            return profiles.map { profile ->
                profile.copy().also { copy ->
                    if (copy.minPPO2Value == null) {
                        copy.minPPO2 = InputRange.clamp(global, InputRange.minPPO2)
                    }
                }
            }
        }

        fun migratingWater(profiles: List<DiveProfile>, global: WaterType): List<DiveProfile> {
            return profiles.map { profile ->
                profile.copy().also { copy ->
                    if (copy.waterType == null) {
                        copy.water = global
                    }
                }
            }
        }

        /**
         * Doubles are compared with a 1e-9 tolerance: a stored 3.0 becomes 10.0, while 3.5 is
         * kept. A rate of exactly 3.0 is rewritten even if it was chosen on purpose.
         */
        fun migratingDecoAscentRate(profiles: List<DiveProfile>): List<DiveProfile> {
            return profiles.map { profile ->
                profile.copy().also { copy ->
                    if (abs(copy.decoAscentRate - formerDecoAscentRate) < 1e-9) {
                        copy.decoAscentRate = 10.0
                    }
                }
            }
        }

        fun migratingBailoutFlags(machines: List<DiveProfile>, plans: List<SavedPlan>): List<DiveProfile> {
            // This is the set of ids that any saved plan uses as its bailout machine.
            val machineIDs = plans
                .mapNotNull { it.bailoutMachine?.id }
                .toSet()
            return machines.map { machine ->
                machine.copy().also { copy ->
                    if (copy.bailoutCapable == null) {
                        copy.canBeBailout = machineIDs.contains(copy.id)
                    }
                }
            }
        }
    }

    var water: WaterType
        get() = waterType ?: WaterType.salt
        set(value) { waterType = value }

    var minPPO2: Double
        get() = minPPO2Value ?: 0.18
        set(value) { minPPO2Value = value }

    // Until it is set explicitly, this follows the current maxPPO2Deco. With maxPPO2Deco 1.6 and
    // no stored value, it reads 1.6.
    var bailoutMaxPPO2: Double
        get() = bailoutMaxPPO2Value ?: maxPPO2Deco
        set(value) { bailoutMaxPPO2Value = value }

    var reserve: GasReserveRule
        get() = reserveRule ?: GasReserveRule.default
        set(value) { reserveRule = value }

    // The default is passed through the clamp as well, so the result always lies in
    // InputRange.setpoint.
    val effectiveDecoSetpoint: Double
        get() = InputRange.clamp(decoSetpoint ?: defaultDecoSetpoint, InputRange.setpoint)

    // The setter stores any value, but the getter is true only for cc profiles. Setting true on an
    // oc profile therefore still reads back false.
    var canBeBailout: Boolean
        get() = kind == ProfileKind.cc && bailoutCapable == true
        set(value) { bailoutCapable = value }

    val effectiveDecoSetpointDepth: Double
        get() {
            // A null depth uses the 21 m default. This uses the same clamp-then-snap formula as
            // clampedValues, so both paths give the same depth.
            val clamped = InputRange.clamp(decoSetpointDepth ?: defaultDecoSetpointDepth, InputRange.decoSetpointDepth)
            // Snap to 3 m stop increments.
            return rounded(clamped / 3.0) * 3.0
        }

    fun duplicated(name: String): DiveProfile {
        // Data class copy is shallow, so the duplicate shares the same Tank and GFPair instances
        // as the source.
        return copy(id = newId(), name = name, modifiedAt = nowMillis())
    }

    // This picks the pair from the gas class only. gfBailout is never returned here; callers pass
    // it to applied directly.
    fun gf(gas: Gas): GFPair {
        return when (GFGasClass.of(gas)) {
            GFGasClass.air -> gfAir
            GFGasClass.normoxic -> gfNormoxic
            GFGasClass.hypoxic -> gfHypoxic
        }
    }

    // Nullable fields that are null stay null, except minPPO2Value, which is read through its
    // getter. An unset minimum therefore comes back as 0.18 after clamping. Of the reserve rules,
    // only a Custom rule has its percent clamped.
    fun clampedValues(): DiveProfile {
        return copy(
            rmvBottom = InputRange.clamp(rmvBottom, InputRange.rmv),
            rmvDeco = InputRange.clamp(rmvDeco, InputRange.rmv),
            buddyRMV = InputRange.clamp(buddyRMV, InputRange.rmv),
            maxPPO2Bottom = InputRange.clamp(maxPPO2Bottom, InputRange.profilePPO2Max),
            maxPPO2Deco = InputRange.clamp(maxPPO2Deco, InputRange.profilePPO2Max),
            minPPO2Value = InputRange.clamp(minPPO2, InputRange.minPPO2),
            bailoutMaxPPO2Value = bailoutMaxPPO2Value?.let { InputRange.clamp(it, InputRange.profilePPO2Max) },
            descentRate = InputRange.clamp(descentRate, InputRange.descentRate),
            ascentRate = InputRange.clamp(ascentRate, InputRange.ascentRate),
            decoAscentRate = InputRange.clamp(decoAscentRate, InputRange.decoAscentRate),
            decoSetpointDepth = decoSetpointDepth?.let { depth ->
                rounded(InputRange.clamp(depth, InputRange.decoSetpointDepth) / 3.0) * 3.0
            },
            lowSetpoint = InputRange.clamp(lowSetpoint, InputRange.setpoint),
            highSetpoint = InputRange.clamp(highSetpoint, InputRange.setpoint),
            decoSetpoint = decoSetpoint?.let { InputRange.clamp(it, InputRange.setpoint) },
            reserveRule = when (val rule = reserveRule) {
                is GasReserveRule.Custom -> GasReserveRule.Custom(InputRange.clamp(rule.percent, InputRange.reservePercent))
                else -> rule
            },
            flowRate = InputRange.clamp(flowRate, InputRange.scFlow),
            exhaustRatio = InputRange.clamp(exhaustRatio, InputRange.scRatio),
            loopRMV = InputRange.clamp(loopRMV, InputRange.loopRMV),
            oxygenConsumption = InputRange.clamp(oxygenConsumption, InputRange.vo2),
        )
    }

    fun applied(base: PlannerSettings, gf: GFPair): PlannerSettings {
        // Values are clamped before they are copied, so a profile saved with out-of-range numbers
        // still yields settings within the planner's ranges.
        val profile = clampedValues()
        // The environment is copied as well, so later changes to the returned settings'
        // environment do not change base.
        val settings = base.copy(environment = base.environment.copy())
        // The gradient factors come from the argument, not the profile, so the caller picks air,
        // normoxic, hypoxic or bailout. Fields not assigned below keep base's values.
        settings.gfLow = gf.low
        settings.gfHigh = gf.high
        settings.rmvBottom = profile.rmvBottom
        settings.rmvDeco = profile.rmvDeco
        settings.maxPPO2Bottom = profile.maxPPO2Bottom
        settings.maxPPO2Deco = profile.maxPPO2Deco
        settings.minPPO2 = profile.minPPO2
        settings.descentRate = profile.descentRate
        settings.ascentRate = profile.ascentRate
        settings.decoAscentRate = profile.decoAscentRate
        settings.lastStopDepth = profile.lastStopDepth
        return settings
    }

    val loopTank: Tank? get() {
        return when (kind) {
            // OC has no loop, but it still returns the diluent field, which may be null.
            ProfileKind.oc -> diluent
            ProfileKind.cc -> diluent
            ProfileKind.sc -> supply
        }
    }

    // The setpoint argument is used only for cc. For sc, any mode other than active is treated as
    // passive.
    fun breathingMode(setpoint: Double): BreathingMode {
        return when (kind) {
            ProfileKind.oc -> BreathingMode.OpenCircuit
            ProfileKind.cc -> BreathingMode.ClosedCircuit(setpoint)
            ProfileKind.sc -> {
                if (scrMode == SCRMode.active) {
                    BreathingMode.ScrActive(flowRate, oxygenConsumption)
                } else {
                    BreathingMode.ScrPassive(exhaustRatio, oxygenConsumption, loopRMV)
                }
            }
        }
    }

    val isMachine: Boolean get() {
        return kind != ProfileKind.oc
    }

    fun convertedFromSC(): DiveProfile {
        // A non-SC profile is returned as the same instance, not a copy.
        if (kind != ProfileKind.sc) return this
        // An existing diluent is kept; otherwise the supply tank becomes the diluent. Supply is
        // then cleared, and the other SC-only fields are left as they were.
        return copy(
            kind = ProfileKind.cc,
            diluent = diluent ?: supply,
            supply = null,
        )
    }
}
