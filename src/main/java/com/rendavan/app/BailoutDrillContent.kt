/*
 * Wraps BailoutDrillView as a composable function object bound to the editor model and the
 * contingency to drill.
 */
package com.rendavan.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

import com.rendavan.divekit.Contingency
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PlanCalculator

internal class BailoutDrillContent(val model: PlanEditorModel, val contingency: Contingency) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BailoutDrillView(model, contingency)
    }
}

/**
 * 逃生气体演练页：按应激 RMV 与时间算出底部方案和逃生扫描（drillBailout），显示最慢点的逃生表；
 * 缺少输入或计算失败时显示演练的错误文字。
 */
@Composable
fun BailoutDrillView(model: PlanEditorModel, contingency: Contingency) {
    val app = LocalApp.current
    val settings = app.settings
    val nav = app.router.tabNav.getValue(PlannerTab.plans)
    val plan = model.draft.applying(contingency)
    val params = app.library.params(plan)
    val drillGF = PlanCalculator.gfSource(plan, params).gfBailout
    val env = PlanCalculator.settings(plan, params, settings.planner).first.environment
    val stressRMV = remember { mutableStateOf(30.0) }
    val stressMinutes = remember { mutableStateOf(5.0) }
    val result by produceState<DrillResult?>(null, plan, params, settings.planner, stressRMV.value, stressMinutes.value) {
        value = drillBailout(
            plan, params, settings, app.library, plan.activeBailoutMachine != null, plan.effectiveBailoutTanks,
            stressRMV, stressMinutes, drillGF,
        )
    }
    AppScreen(loc("逃生气体演练"), onBack = { nav.pop() }) {
        FormSection {
            row { RMVRow(settings, loc("应激 RMV"), stressRMV.value, InputRange.rmv) { stressRMV.value = it } }
            row { NumberRow(loc("应激时间"), stressMinutes.value, "min", range = 0.0..30.0) { stressMinutes.value = it } }
        }
        val r = result
        val worst = r?.scan?.maxByOrNull { it.timeToSurface }
        when {
            r == null -> {}
            r.error != null || worst == null -> FormSection {
                row { Text(r.error ?: loc("无法计算"), color = AppColors.danger) }
            }
            else -> BailoutDrillViewContent(plan, params, settings, worst, r.ccAt, worst, drillGF, env, model, app.router)
        }
    }
}
