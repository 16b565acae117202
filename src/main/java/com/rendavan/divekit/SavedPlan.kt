/*
 * Holds one dive plan's editable settings: depth and time levels, open-circuit or rebreather
 * setup, tanks, setpoints, gradient-factor overrides and gas-switch overrides. From these it
 * derives the gases, setpoints and breathing modes a planner reads. Choosing a machine with
 * selectMachine or selectBailoutMachine copies that machine's setpoints, loop tank and oxygen into
 * the plan's own fields, and most effective getters still prefer the machine's live values over
 * those stored copies. The scenario methods applying, removingLost and convertedFromSC work on a
 * copy() and return it. They assign new lists to the copy, so the receiver's lists stay as they
 * were.
 */
package com.rendavan.divekit

import kotlin.math.max
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KeepGeneratedSerializer
import kotlinx.serialization.Serializable

/**
 * Serialization goes through SavedPlanSerializer, and KeepGeneratedSerializer keeps the
 * plugin-generated serializer available as well; modifiedAt defaults to the same instant as
 * createdAt.
 */
@OptIn(ExperimentalSerializationApi::class)
@KeepGeneratedSerializer
@Serializable(with = SavedPlanSerializer::class)
data class SavedPlan(
    override var id: String = newId(),
    var name: String = "",
    var createdAt: Long = nowMillis(),
    var modifiedAt: Long = createdAt,

    var levels: List<PlanLevel> = listOf(PlanLevel(depth = 45.0, minutes = 25.0)),
    var circuit: PlanCircuit = PlanCircuit.openCircuit,
    var mainTank: PlanTank? = null,
    var otherTanks: List<PlanTank> = emptyList(),
    var machine: DiveProfile? = null,
    var setpoint: Double = 1.3,
    var decoSetpoint: Double? = null,
    var diluent: PlanTank? = null,
    var oxygen: PlanTank? = null,
    var bailoutTanks: List<PlanTank> = emptyList(),
    var bailoutMachine: DiveProfile? = null,
    var bailoutToCC: Boolean? = null,
    var paramsProfileID: String? = null,
    var diluentAsBailout: Boolean = false,
    var bailoutSetpoint: Double = 1.3,
    var bailoutDecoSetpoint: Double? = null,
    var bailoutDiluent: PlanTank? = null,
    var bailoutOxygen: PlanTank? = null,
    var water: WaterType? = null,

    var previousPlanID: String? = null,
    var surfaceIntervalHours: Double = 1.0,
    var switchOverrides: List<GasSwitchOverride> = emptyList(),

    var gfLowOverride: Double? = null,
    var gfHighOverride: Double? = null,
    var boGfLowOverride: Double? = null,
    var boGfHighOverride: Double? = null,
) : Identifiable {

    /**
     * Clears the main and bailout overrides together, so neither half keeps a stale value.
     */
    fun clearGFOverrides() {
        gfLowOverride = null
        gfHighOverride = null
        boGfLowOverride = null
        boGfHighOverride = null
    }

    /**
     * A null machine resets the bailout setpoint to 1.3 and clears the deco setpoint, diluent and
     * oxygen. A non-cc machine still sets the diluent from its loop tank but leaves the deco
     * setpoint and oxygen null.
     */
    fun selectBailoutMachine(bailoutMachine: DiveProfile?) {
        this.bailoutMachine = bailoutMachine
        bailoutSetpoint = bailoutMachine?.highSetpoint ?: 1.3
        bailoutDecoSetpoint =
            if (bailoutMachine?.kind == ProfileKind.cc) bailoutMachine.effectiveDecoSetpoint else null
        bailoutDiluent = bailoutMachine?.loopTank?.let { PlanTank(tank = it) }
        bailoutOxygen =
            if (bailoutMachine?.kind == ProfileKind.cc) bailoutMachine.oxygen?.let { PlanTank(tank = it) }
            else null
    }

    /**
     * Needs a rebreather plan, a cc machine and a diluent over 3 litres. A missing diluent counts
     * as 0 litres, and a 3.0 litre tank gives false because of the small margin above 3.
     */
    val diluentCanBeBailout: Boolean
        get() {
            if (circuit != PlanCircuit.rebreather) return false
            val machine = machine
            if (machine?.kind != ProfileKind.cc) return false
            val liters = diluent?.tank?.totalWaterVolume ?: 0.0
            // Only a diluent tank larger than 3 litres can serve as bailout
            return liters > 3.000000001
        }

    /**
     * The diluent is appended after the fixed bailout tanks, and only when the flag is set and it
     * is eligible.
     */
    val effectiveBailoutTanks: List<PlanTank>
        get() {
            val d = diluent
            return if (diluentAsBailout && diluentCanBeBailout && d != null) {
                bailoutTanks + listOf(d)
            } else bailoutTanks
        }

    /**
     * Overwrites any diluent the user picked with the machine's loop tank, or null if it has none.
     * convertedFromSC restores the old diluent after calling this.
     */
    fun selectMachine(machine: DiveProfile) {
        this.machine = machine
        setpoint = machine.highSetpoint
        decoSetpoint =
            if (machine.kind == ProfileKind.cc) machine.effectiveDecoSetpoint else null
        diluent = machine.loopTank?.let { PlanTank(tank = it) }
        oxygen =
            if (machine.kind == ProfileKind.cc) machine.oxygen?.let { PlanTank(tank = it) }
            else null
    }

    /**
     * The main tank and a diluent used as bailout are never in this list.
     */
    val losableTanks: List<PlanTank>
        get() = if (circuit == PlanCircuit.openCircuit) otherTanks else bailoutTanks

    /**
     * On open circuit the main tank comes first, then the stages. On rebreather this is the
     * bailout list, including an eligible diluent.
     */
    val ocTanks: List<PlanTank>
        get() = if (circuit == PlanCircuit.openCircuit) {
            listOfNotNull(mainTank) + otherTanks
        } else effectiveBailoutTanks

    /**
     * The plan's own diluent wins over the machine's loop tank.
     */
    val loopGas: Gas?
        get() = diluent?.tank?.gas ?: machine?.loopTank?.gas

    val bottomGas: Gas?
        get() = if (circuit == PlanCircuit.openCircuit) mainTank?.tank?.gas else loopGas

    /**
     * A rebreather plan with no machine selected is treated as open circuit.
     */
    val mode: BreathingMode
        get() {
            val machine = machine
            return if (circuit == PlanCircuit.rebreather && machine != null)
                machine.breathingMode(effectiveSetpoint)
            else BreathingMode.OpenCircuit
        }

    /**
     * The stored setpoint only applies when no machine is selected.
     */
    val effectiveSetpoint: Double
        get() = machine?.highSetpoint ?: setpoint

    /**
     * Fallback chain, for example: no machine, decoSetpoint null and setpoint 1.3 gives 1.3.
     */
    val effectiveDecoSetpoint: Double
        get() = machine?.effectiveDecoSetpoint ?: decoSetpoint ?: setpoint

    val decoSetpointDepth: Double?
        get() = if (machine?.kind == ProfileKind.cc) machine?.effectiveDecoSetpointDepth else null

    /**
     * A null bailoutToCC counts as true, so a chosen bailout machine is used unless it was
     * explicitly turned off.
     */
    val usesCCBailout: Boolean
        get() = bailoutMachine != null && (bailoutToCC ?: true)

    val activeBailoutMachine: DiveProfile?
        get() = if (usesCCBailout) bailoutMachine else null

    val effectiveBailoutSetpoint: Double
        get() = bailoutMachine?.highSetpoint ?: bailoutSetpoint

    /**
     * Falls back to 1.6 when neither a bailout machine nor a stored bailout deco setpoint exists.
     */
    val effectiveBailoutDecoSetpoint: Double
        get() = bailoutMachine?.effectiveDecoSetpoint ?: bailoutDecoSetpoint ?: DiveProfile.defaultDecoSetpoint

    /**
     * Null for open-circuit plans and for non-cc rebreathers.
     */
    val decoMode: BreathingMode?
        get() {
            val machine = machine
            return if (circuit == PlanCircuit.rebreather && machine?.kind == ProfileKind.cc)
                BreathingMode.ClosedCircuit(effectiveDecoSetpoint) else null
        }

    /**
     * Indices out of range are ignored. If every level would be removed, levels is left unchanged,
     * so the plan never loses its last level.
     */
    fun removeLevels(offsets: Set<Int>) {
        val filtered = levels.filterIndexed { index, _ -> index !in offsets }
        if (filtered.isNotEmpty()) levels = filtered
    }

    /**
     * Deeper shifts every level and clamps at the minimum of InputRange.depth, so a negative shift
     * larger than a level's depth lands on that minimum. Longer changes only the last level,
     * clamped at the minimum segment length. LostGas removes the tank id from both stage and
     * bailout lists but never touches the main tank or the diluent.
     */
    fun applying(c: Contingency): SavedPlan {
        val p = copy()
        when (c) {
            is Contingency.Standard -> {}
            is Contingency.Deeper -> p.levels = levels.map {
                it.copy(depth = max(
                    InputRange.depth.start.toDouble(),
                    it.depth + c.meters
                ))
            }
            is Contingency.Longer -> {
                if (p.levels.isNotEmpty()) {
                    p.levels =
                        p.levels.mapIndexed { i, level ->
                            if (i == p.levels.size - 1) level.copy(
                                minutes = max(
                                    InputRange.segmentMinutes.start.toDouble(),
                                    level.minutes + c.minutes
                                )
                            )
                            else level
                        }
                }
            }
            is Contingency.LostGas -> {
                p.otherTanks = p.otherTanks.filter { it.id != c.tankID }
                p.bailoutTanks = p.bailoutTanks.filter { it.id != c.tankID }
            }
        }
        return p
    }

    /**
     * Each list is capped separately at maxExtraTanks.
     */
    val canAddStageTank: Boolean get() = otherTanks.size < maxExtraTanks
    val canAddBailoutTank: Boolean get() = bailoutTanks.size < maxExtraTanks

    fun switchOverride(gas: Gas, phase: GasSwitchOverride.Phase): GasSwitchOverride? =
        switchOverrides.firstOrNull { it.gas == gas && it.phase == phase }

    /**
     * Keeps at most one override per gas and phase pair: the old entry is dropped, a non-null
     * depth appends the new one at the end, and a null depth only deletes.
     */
    fun setSwitchOverride(gas: Gas, phase: GasSwitchOverride.Phase, depth: Double?) {
        val filtered = switchOverrides.filter { !(it.gas == gas && it.phase == phase) }
        val updated = filtered.toMutableList()
        if (depth != null) {
            updated += GasSwitchOverride(gas, depth, phase)
        }
        switchOverrides = updated
    }

    /**
     * On a rebreather, bailout tanks are toggleable only while more than one effective bailout
     * tank exists, so the sole bailout gas cannot be marked lost. The diluent is never offered
     * here.
     */
    val toggleableLostTanks: List<PlanTank>
        get() = when (circuit) {
            PlanCircuit.openCircuit -> otherTanks
            PlanCircuit.rebreather -> if (effectiveBailoutTanks.size > 1) bailoutTanks else emptyList()
        }

    /**
     * Ids that are not toggleable are ignored. Stage tanks are dropped unconditionally. The
     * bailout list is replaced only if some tank remains or the diluent still serves as bailout.
     * For example, dropping both of [A, B] with no eligible diluent leaves [A, B] in place.
     */
    fun removingLost(ids: Set<String>): SavedPlan {
        val next = copy()
        val toggleable = toggleableLostTanks.map { it.id }.toSet()
        val toDrop = ids intersect toggleable
        next.otherTanks = next.otherTanks.filterNot { toDrop.contains(it.id) }
        val fixedBailout =
            next.bailoutTanks.filterNot { toDrop.contains(it.id) }
        val diluentIsBailout =
            next.diluentAsBailout && next.diluentCanBeBailout
        if (fixedBailout.isNotEmpty() || diluentIsBailout) {
            next.bailoutTanks = fixedBailout
        }
        return next
    }

    /**
     * The picker appears when any machine exists or when the plan is already a rebreather.
     */
    fun showsDiveModePicker(machineCount: Int): Boolean =
        machineCount > 0 || circuit == PlanCircuit.rebreather

    /**
     * Only sc machines are replaced by their converted form. Because selectMachine and
     * selectBailoutMachine reset the diluent, a previously set diluent is put back afterwards.
     */
    fun convertedFromSC(): SavedPlan {
        val result = copy()

        machine?.takeIf { it.kind == ProfileKind.sc }?.let { m ->
            val converted = m.convertedFromSC()
            val previousDiluent = result.diluent
            result.selectMachine(converted)
            if (previousDiluent != null) result.diluent = previousDiluent
        }

        bailoutMachine?.takeIf { it.kind == ProfileKind.sc }?.let { bo ->
            val converted = bo.convertedFromSC()
            val previousDiluent = result.bailoutDiluent
            result.selectBailoutMachine(converted)
            if (previousDiluent != null) result.bailoutDiluent = previousDiluent
        }

        return result
    }

    companion object {
        const val maxExtraTanks: Int = 12

        /**
         * Only the bailout machine goes through selectBailoutMachine, which derives the bailout
         * setpoint, diluent and oxygen. The main machine's setpoint and diluent are taken exactly
         * as passed, and modifiedAt equals createdAt.
         */
        fun make(
            id: String = newId(),
            name: String = "",
            levels: List<PlanLevel> = listOf(PlanLevel(depth = 45.0, minutes = 25.0)),
            circuit: PlanCircuit = PlanCircuit.openCircuit,
            mainTank: PlanTank? = null,
            otherTanks: List<PlanTank> = emptyList(),
            machine: DiveProfile? = null,
            setpoint: Double = 1.3,
            diluent: PlanTank? = null,
            bailoutTanks: List<PlanTank> = emptyList(),
            bailoutMachine: DiveProfile? = null,
            paramsProfileID: String? = null,
            createdAt: Long = nowMillis(),
        ): SavedPlan {
            val p = SavedPlan(
                id = id,
                name = name,
                createdAt = createdAt,
                modifiedAt = createdAt,
                levels = levels,
                circuit = circuit,
                mainTank = mainTank,
                otherTanks = otherTanks,
                machine = machine,
                setpoint = setpoint,
                diluent = diluent,
                bailoutTanks = bailoutTanks,
                bailoutMachine = bailoutMachine,
                paramsProfileID = paramsProfileID,
            )
            bailoutMachine?.let { p.selectBailoutMachine(it) }
            return p
        }
    }
}
