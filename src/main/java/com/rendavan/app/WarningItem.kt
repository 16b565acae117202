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
import com.rendavan.divekit.RuntimeFormat
import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.format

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

/** The display text of a plan warning, with its figures in the user's units. */
fun warningText(w: PlanWarning, app: AppSettings): String = when (w) {
    is PlanWarning.PpO2TooHigh -> locf("%@ 在 %@ 的 ppO₂ %@ 超过上限", w.gas.badge, app.depth(w.depth), format("%.2f", w.ppO2))
    is PlanWarning.Hypoxic -> locf("%@ 在 %@ 缺氧（ppO₂ %@）", w.gas.badge, app.depth(w.depth), format("%.2f", w.ppO2))
    is PlanWarning.PpO2BeyondCNSTable -> locf("ppO₂ %@ 超出 CNS 表范围", format("%.2f", w.value))
    is PlanWarning.CnsHigh -> locf("CNS %@%% 偏高", displayInt(w.value))
    is PlanWarning.OtuHigh -> locf("OTU %@ 偏高", displayInt(w.value))
    is PlanWarning.OtuDayHigh -> locf("今日 OTU %@ 超过 %@", displayInt(w.value), displayInt(PlanWarning.otuDayLimit))
    is PlanWarning.InvalidGas -> locf("无效气体 %@", w.gas.badge)
    is PlanWarning.DensityTooHigh -> locf("%@ 在 %@ 的气体密度 %@ g/L 过高", w.gas.badge, app.depth(w.depth), format("%.1f", w.density))
    is PlanWarning.EndTooDeep -> locf("%@ 在 %@ 的 END %@ 过深", w.gas.badge, app.depth(w.depth), app.depth(w.end))
    is PlanWarning.NoBreathableGas -> locf("%@ 没有可呼吸的气体", app.depth(w.depth))
    is PlanWarning.InsufficientGas -> locf("%@ 气量不足：需要 %@，可用 %@", w.name, app.gasAmount(w.needed), app.gasAmount(w.available))
    is PlanWarning.AllGasUsed -> locf("运行 %@′ 时气体用尽", RuntimeFormat.clock(w.runtime))
    is PlanWarning.NoBreathableBailout -> locf("%@ 没有可呼吸的逃生气体", app.depth(w.depth))
    is PlanWarning.DiluentAboveSetpoint -> locf("稀释气 %@ 在 %@ 的 ppO₂ %@ 高于设定点 %@", w.gas.badge, app.depth(w.depth), format("%.2f", w.ppO2), format("%.2f", w.setpoint))
    is PlanWarning.Loop -> warningText(w.inner, app)
}

/** The display text of an ICD finding: where, which switch, and the nitrogen rise against its limit. */
fun icdText(w: ICDWarning, app: AppSettings): String =
    locf("%@：%@ → %@，N₂ +%@%% > %@%%", app.depth(w.depth), w.from.badge, w.to.badge, displayInt(w.n2Rise * 100), format("%.1f", w.limit * 100))
