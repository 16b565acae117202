/*
 * Turns a plan, or a live session, into stacked pressure segments for a cylinder bar. Both passes
 * keep a running floor, the pressure reached so far, so each new segment starts where the previous
 * one ended. A step is merged into the last segment only when it continues the same gas as a
 * cascade step.
 */
package com.rendavan.app

import com.rendavan.divekit.BlendPlan

/**
 * 气组分条的分段：起始气作底，放气叠一段，之后按执行顺序逐次充注；
 * 同气体的接力步骤（cascadeIndex > 1）并入上一段。
 */
object BlendBars {

    /** 计划态条：起始气作底（0→放气后压力或起始压力），放气叠一段，之后逐次充注累积在上。 */
    fun segments(plan: BlendPlan): List<BarSegment> {
        val drain = plan.drainTo
        // The base covers only gas kept after draining, so it ends at drainTo when there is one.
        var floor = drain ?: plan.startPressure
        val segs = mutableListOf(BarSegment(plan.startGas, 0.0, floor))
        if (drain != null) {
            // With start 100 and drainTo 50, the bar becomes base 0–50 plus drain 50–100, and
            // fills then stack from 50.
            segs.add(BarSegment(plan.startGas, drain, plan.startPressure, drain = true))
        }
        for (step in plan.steps) {
            val last = segs.size - 1
            // Merging needs a previous segment that is neither the base (index 0) nor a drain,
            // with the same gas and cascadeIndex above 1; otherwise a new segment opens.
            if (segs[last].drain || last == 0 || segs[last].gas != step.gas || step.cascadeIndex <= 1) {
                segs.add(BarSegment(step.gas, floor, step.pressureAfter))
            } else {
                segs[last].to = step.pressureAfter
            }
            floor = step.pressureAfter
        }
        return segs
    }

    /** 执行态条 + 当前步骤对应的段下标（完成后为 null）。 */
    fun segments(session: LiveBlendSession): Pair<List<BarSegment>, Int?> {
        var floor = session.problem.startPressure
        val segs = mutableListOf(BarSegment(session.problem.startGas, 0.0, floor))
        var activeIndex: Int? = null
        for ((i, s) in session.steps.withIndex()) {
            if (s.isDrain) {
                if (s.done) {
                    // A finished drain only shrinks the base to the measured or target pressure. A
                    // pending drain also adds an overlay up to the start pressure.
                    segs[0].to = s.actual ?: s.target
                } else {
                    segs[0].to = s.target
                    segs.add(BarSegment(session.problem.startGas, s.target, session.problem.startPressure, drain = true))
                    if (i == session.index) activeIndex = segs.size - 1
                }
                floor = s.actual ?: s.target
                continue
            }
            val step = s.plan ?: continue
            // Steps without a measurement fall back to the planned pressureAfter, so later
            // segments still stack correctly.
            val actual = s.actual ?: step.pressureAfter
            val last = segs.size - 1
            if (last == 0 || segs[last].drain || segs[last].gas != step.gas || step.cascadeIndex <= 1) {
                segs.add(BarSegment(step.gas, floor, actual))
            } else {
                segs[last].to = actual
            }
            if (i == session.index) activeIndex = segs.size - 1
            floor = actual
        }
        // Once the session is Done no segment is highlighted, even if activeIndex was set.
        val showActive = session.phase !is LiveBlendSession.Phase.Done
        return Pair(segs, if (showActive) activeIndex else null)
    }
}
