/*
 * Drives a blend plan through three modes, chosen on each recomposition: an overview of step
 * cards, a form to confirm the starting gas and pressure, and a live fill session. A live session
 * in blender.live takes priority, and the local confirming flag decides between the form and the
 * overview. While a session exists, both the top-bar back action and the system back show an exit
 * dialog instead of leaving. When the session allows it, a finish button shows a message, and
 * dismissing that message cancels the session and pops the page.
 */
package com.rendavan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rendavan.divekit.BlendPlan
import com.rendavan.divekit.Gas
import com.rendavan.divekit.InputRange

import kotlinx.coroutines.delay
import kotlin.math.abs

private val orange = AppColors.caution

/** 方案步骤页：概览步骤、确认起始气体与压力、跟随实时充气会话。 */
@Composable
fun BlendStepsScreen(plan: BlendPlan) {
    val app = localApp.current
    val blender = app.blender
    val settings = app.settings
    val library = app.library
    val blenderNav = app.router.blenderNav
    val cylinder = BlendCylinder.make(blender.tankID, library)
    // Starts as false, so the overview shows first; exitFill resets it so a later visit does not
    // reopen the form.
    var confirming by remember { mutableStateOf(false) }
    var o2Pct by remember { mutableStateOf(0.0) }
    var hePct by remember { mutableStateOf(0.0) }
    var pressure by remember { mutableStateOf(0.0) }
    var exitDialog by remember { mutableStateOf(false) }   // 退出确认
    var finalO2 by remember { mutableStateOf(0.0) }    // 完成录入
    var finalHe by remember { mutableStateOf(0.0) }
    var doneMsg by remember { mutableStateOf<String?>(null) }  // 完成提示文案
    var now by remember { mutableStateOf(nowMs()) }    // 1s 节拍
    // Keyed on Unit, so one loop runs for as long as the screen is composed and stops when it
    // leaves; the live stage view reads the fresh now.
    LaunchedEffect(Unit) { while (true) { delay(1000); now = nowMs() } }
    val live = blender.live
    val hasLive = live != null
    val title = loc("方案步骤")
    // 充气中拦截系统返回，改为弹出退出确认
    BackHandler(enabled = hasLive) { exitDialog = true }
    // BackHandler and every remember call come before this early return, so the state slots stay
    // in the same order whether or not a cylinder resolves.
    if (cylinder == null) {
        AppScreen(title, { blenderNav.pop() }) {}
        return
    }
    // 充气中 → 退出确认；否则返回上一页
    val onBack: () -> Unit = { if (live != null) exitDialog = true else blenderNav.pop() }

    // 取消当前充气、退回非确认状态并返回
    fun exitFill() {
        // The session is cancelled before the pop so it does not keep running after the page is
        // gone.
        blender.cancelCurrent()
        confirming = false
        blenderNav.pop()
    }

    // 关闭完成提示、清掉会话并返回
    fun finish() {
        blender.cancelCurrent()
        doneMsg = null
        blenderNav.pop()
    }

    // 输入与方案起始气体/压力相差超过 0.05 即视为已修改
    val differs = abs(o2Pct - plan.startGas.o2 * 100) > 0.05 ||
        abs(hePct - plan.startGas.he * 100) > 0.05 ||
        abs(pressure - plan.startPressure) > 0.05
    // 经 InputRange.gas 规整后的起始气体
    val editedGas = run {
        // The two values returned by InputRange.gas become the arguments of Gas.trimix, in the
        // same order.
        val dec = InputRange.gas(o2Pct, hePct)
        Gas.trimix(dec.first, dec.second)
    }
    // A null drainTo maps to Double.MAX_VALUE and so never counts as empty; a drainTo of 0.5 or
    // 1.0 counts, while 3.0 does not.
    val startsEmpty = (plan.drainTo ?: Double.MAX_VALUE) <= 1.0
    // Keyed on the inputs and the plan, so the solver runs again only when one of them changes;
    // inputs within 0.05 of the plan reuse plan unchanged.
    val confirmedPlan = remember(differs, o2Pct, hePct, pressure, plan) {
        // 已修改：起始为空只替换起始气体与压力，否则按新起始条件重新求解
        if (!differs) plan
        else if (startsEmpty) plan.copy(startGas = editedGas, startPressure = pressure)
        else blender.settings.solver.plan(
            blender.problem.copy(gas = editedGas, startPressure = pressure),
        )
    }
    // Cards come from the plan as passed in, not from confirmedPlan, so edits made in the form do
    // not change the overview list.
    val stepCards = BlendCard.cards(plan)

    AppScreen(
        title = title,
        onBack = onBack,
        trailing = {
            val canFinish = live?.canFinish() == true
            if (canFinish) TextButton(onClick = { doneMsg = blender.finishFill() }) {
                Text(loc("完成"), color = AppColors.accent, fontWeight = FontWeight.SemiBold)
            }
        },
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The summary panel stays visible in every mode.
            BlendPanel { PlanSummary(live, plan, settings, blender) }

            if (live != null) {
                StepStrip(live)
                // Once the session is Done, the final O2 and He values are kept in this screen's
                // state and passed down together with their setters.
                if (live.phase is LiveBlendSession.Phase.Done) {
                    DoneSection(settings, live, finalO2, finalHe, { finalO2 = it }, { finalHe = it })
                } else LiveStageView(settings, blender, live, now)
            } else if (confirming) {
                ConfirmSection(app, cylinder, plan, o2Pct, hePct, pressure, { o2Pct = it }, { hePct = it }, { pressure = it }, differs, startsEmpty, confirmedPlan)
            } else {
                // The reorder notice appears only when a solution exists and reorderNote returns
                // text for it.
                val solution = blender.solution()
                val reorder = if (solution != null) BlendResultSummary.reorderNote(solution, settings) else null
                if (reorder != null) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(orange.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text("⇅ " + loc("已调整充气顺序"), color = orange, fontWeight = FontWeight.SemiBold)
                        Text(reorder, fontSize = 15.sp)
                    }
                }
                Text(
                    locf("%d 步 · 按顺序做", stepCards.size),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp,
                )
                // The last card is found by comparing ids, so any card sharing the last card's id
                // is also drawn as last.
                stepCards.forEach { c ->
                    OverviewRow(settings, plan, c, c.id == stepCards.last().id)
                }
            }
        }
    }

    if (exitDialog) {
        ConfirmDialog(loc("退出充气？"), loc("返回后本次充气进度会丢失。"), loc("退出"),
            onConfirm = { exitFill() }, onDismiss = { exitDialog = false })
    }
    // Copying the delegated state into a local val lets the null check smart-cast it for the
    // dialog text.
    val msg = doneMsg
    if (msg != null) {
        // Both tapping outside and the confirm button call finish, so any dismissal clears the
        // session and leaves the page.
        AlertDialog(
            onDismissRequest = { finish() },
            confirmButton = { TextButton(onClick = { finish() }) { Text(loc("好")) } },
            title = { Text(loc("完成")) },
            text = { Text(msg) },
            containerColor = AppColors.cardRaised,
        )
    }
}
