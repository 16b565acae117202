/*
 * Computes the bailout drill by planning the levels as open water on the bottom gas, scanning
 * bailout outcomes with the stress RMV and minutes, then replanning an on-loop ascent from the
 * slowest point. Missing inputs and exceptions come back as a DrillResult that carries a message.
 */
package com.rendavan.app

import androidx.compose.runtime.MutableState

import com.rendavan.divekit.DiveLevel
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.GFPair
import com.rendavan.divekit.PlanCalculator
import com.rendavan.divekit.PlanTank
import com.rendavan.divekit.PlannerError
import com.rendavan.divekit.SavedPlan

// 逃生气体演练的后台计算。
internal suspend fun drillBailout(
    plan: SavedPlan, profile: DiveProfile, app: AppSettings,
    library: LibraryStore,
    machine: Boolean,
    tanks: List<PlanTank>, stressRMV: MutableState<Double>, stressMinutes: MutableState<Double>,
    drillGF: GFPair
): DrillResult {
    try {
        val (context, _) = PlanCalculator.settings(plan, profile, app.planner)
        val planner = PlanCalculator.makePlanner(plan, context, library.residual(plan, app.planner))
        val bottomGas = plan.bottomGas ?: return DrillResult(null, emptyList(), loc("没有主气体"))
        val legs = plan.levels.map { DiveLevel(it.depth, it.minutes, bottomGas) }
        val openWater = planner.plan(legs, emptyList(), plan.mode, plan.decoMode)
        // With no machine and no tanks there is nothing to scan, so only the open-water plan is
        // returned, along with a message.
        if (!machine && tanks.isEmpty()) {
            return DrillResult(openWater, emptyList(), loc("未选择 OC 逃生气瓶。"))
        }
        val scan = PlanCalculator.bailoutScan(
            plan, openWater, planner, profile, tanks, machine,
            stressRMV.value,
            stressMinutes.value
        )
        // 最慢 = timeToSurface 最大。
        val worst = scan.maxByOrNull { it.timeToSurface }
        // 在最慢点留在回路上升；失败时为 null。
        val ccAt = worst?.time?.let { time ->
            runCatching {
                // A failure here only drops the on-loop ascent, and the scan is still returned.
                // For example, timeToSurface values 12, 18 and 15 pick the 18 entry, while an
                // empty scan leaves ccAt null.
                PlanCalculator.makePlanner(plan, context, library.residual(plan, app.planner))
                    .ascendOnLoop(openWater, time, bottomGas, plan.mode, plan.decoMode, drillGF)
            }.getOrNull()
        }
        return DrillResult(openWater, scan, null, ccAt)
    } catch (e: Exception) {
        // An exception from settings, planning or the scan yields no plan and an empty scan.
        return DrillResult(null, emptyList(), errorText(e))
    }
}

/** A planner failure as text for the user; other exceptions show their own message. */
fun errorText(e: Throwable): String = when (e) {
    is PlannerError.NoLevels -> loc("计划缺少深度或主气体。")
    is PlannerError.InvalidGas -> locf("无效气体 %@", e.gas.badge)
    is PlannerError.NoBailoutGas -> loc("没有可用的逃生气体。")
    is PlannerError.DecoTooLong -> loc("减压时间过长。")
    else -> e.message ?: e.toString()
}
