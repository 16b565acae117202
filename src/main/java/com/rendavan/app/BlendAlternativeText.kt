/*
 * Builds the title, subtitle and button label for one alternative blend plan by switching on its
 * kind. Pressures always pass through AppSettings.pressure before being inserted into the
 * localized templates.
 */
package com.rendavan.app

import com.rendavan.divekit.BlendAlternative
import com.rendavan.divekit.BlendProblem

/** 备选方案的展示文案，界面文案经 [loc]/[locf] 本地化。 */
object BlendAlternativeText {

    fun title(a: BlendAlternative, app: AppSettings): String = when (val k = a.kind) {
        is BlendAlternative.Kind.Reorder -> "${loc("换顺序")} ${k.gases.joinToString(" → ") { it.badge }}"
        is BlendAlternative.Kind.Pressure ->
            if (!a.feasible) loc("改变目标压力")
            else locf("目标压力改为 %@", app.pressure(k.bar))
        BlendAlternative.Kind.Booster -> loc("打开 Booster")
        is BlendAlternative.Kind.ClosestGas -> locf("最接近 %@ · %@", k.gas.badge, app.pressure(a.problem.targetPressure))
        is BlendAlternative.Kind.AllowDrain -> locf("允许放气：先放到 %@", app.pressure(k.bar))
    }

    fun subtitle(a: BlendAlternative, current: BlendProblem, app: AppSettings): String? {
        // Infeasible alternatives of every kind get the same label and never reach the
        // kind-specific text below.
        if (!a.feasible) return loc("不可行")
        return when (val k = a.kind) {
            is BlendAlternative.Kind.Pressure ->
                if (k.bar < current.targetPressure) locf("最高 %@", app.pressure(k.bar))
                else locf("至少 %@", app.pressure(k.bar))
            else -> {
                val plan = a.plan
                val drain = plan?.drainTo
                // With no plan there is no subtitle (null); when the plan drains first, the drain
                // pressure comes before the step count.
                if (plan == null) null
                else if (drain != null) locf("先放气到 %@ · %d 步", app.pressure(drain), BlendResultSummary.stepCount(plan))
                else locf("%d 步", BlendResultSummary.stepCount(plan))
            }
        }
    }

    fun button(a: BlendAlternative): String = when (val k = a.kind) {
        is BlendAlternative.Kind.ClosestGas -> locf("用 %@", k.gas.badge)
        else -> loc("用这个方案")
    }
}
