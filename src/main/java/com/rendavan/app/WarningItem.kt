/*
 * Turns plan-calculation warnings into flat display rows that carry a danger flag. forPlan gathers
 * warnings from the computed plan, its bailout checks, gas-volume checks on tank usage and the ICD
 * check. It adds an advisory when an open-circuit deco plan has no other tanks, then passes
 * everything to sorted. sorted drops rows whose text repeats and moves danger rows to the front.
 */
package com.rendavan.app

import com.rendavan.divekit.DiveEnvironment
import com.rendavan.divekit.ICDCheck
import com.rendavan.divekit.ICDWarning
import com.rendavan.divekit.PlanCalculator
import com.rendavan.divekit.PlanCircuit
import com.rendavan.divekit.PlanComputation
import com.rendavan.divekit.PlanWarning
import com.rendavan.divekit.SavedPlan

/** A flattened warning line shown in the UI. */
data class WarningItem(val text: String, val danger: Boolean, val bailout: Boolean = false) {
    companion object {
        fun from(w: PlanWarning, app: AppSettings): WarningItem {
            // The listed kinds always count as danger. CNS counts only from 100 upward and gas
            // density only from 6.2 upward, so a density of 6.1 stays a plain warning. Every other
            // kind is never danger.
            val danger = when (val b = w.base) {
                is PlanWarning.PpO2TooHigh -> true
                is PlanWarning.Hypoxic -> true
                is PlanWarning.NoBreathableGas -> true
                is PlanWarning.NoBreathableBailout -> true
                is PlanWarning.InsufficientGas -> true
                is PlanWarning.InvalidGas -> true
                is PlanWarning.AllGasUsed -> true
                is PlanWarning.CnsHigh -> b.value >= 100.0   // 超单次耐受才算 danger
                is PlanWarning.DensityTooHigh -> b.density >= 6.2
                else -> false
            }
            // The bailout flag is left at its default of false, even for rows built from bailout
            // warnings.
            return WarningItem(warningText(w, app), danger)
        }

        /** ICD 风险 — never marked as danger. */
        fun icd(w: ICDWarning, app: AppSettings): WarningItem =
            WarningItem(loc("ICD 风险") + " · " + icdText(w, app), false)

        /** Assemble the full warning list (plan + bailout + gas-volume + ICD). */
        fun forPlan(plan: SavedPlan, r: PlanComputation, env: DiveEnvironment, app: AppSettings): List<WarningItem> {
            val all = mutableListOf<WarningItem>()
            all += r.plan.warnings.map { from(it, app) }
            all += r.bailoutWarnings.map { from(it, app) }
            all += PlanCalculator.gasVolumeWarnings(r.tankUsage).map { from(it, app) }
            all += ICDCheck.warnings(r, env).map { icd(it, app) }
            // The advisory is added only when the plan is open circuit, has no other tanks and the
            // computed plan is a deco dive.
            if (plan.circuit == PlanCircuit.openCircuit && plan.otherTanks.isEmpty() && r.plan.isDecoDive) {
                all += WarningItem(loc("本计划没有阶段 / 减压气体，所有减压停留都用底部气体。需要换气请在计划里「添加气瓶」。"), danger = false)
            }
            return sorted(all)
        }

        /** Deduplicate + danger-first ordering. */
        fun sorted(items: List<WarningItem>): List<WarningItem> =
            items.distinctBy { it.text }.sortedBy { if (it.danger) 0 else 1 }
    }
}
