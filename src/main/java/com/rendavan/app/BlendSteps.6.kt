/*
 * Runs one blending session for the selected cylinder, through four views: a short intro, a review
 * of the starting gas and pressure, live entry of the analysed fill, and a summary note after
 * completion. The store's live session, held in store.live, decides which branch is shown. Before
 * it exists, starting the session builds it from the plan, the blender settings and the cylinder's
 * thermal calibration key. After it exists, finishing or exiting writes its calibration back into
 * settings and resets it. Completing also books the fill on a copy of the library tank and deducts
 * the supplies it used.
 */
package com.rendavan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.BlendPlan
import com.rendavan.divekit.Gas
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.ThermalCalibration
import com.rendavan.divekit.Tank
import com.rendavan.divekit.diveJson
import com.rendavan.divekit.format
import com.rendavan.divekit.tanksAfterBlend
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Composable
fun BlendStepsScreen(
    plan: BlendPlan?,
    nav: Nav,
    settings: AppSettings,
    library: LibraryStore,
    store: BlenderStore,
    cylinder: BlendCylinder
) {
    // Local view state is held with remember and does not survive leaving the screen. reviewing
    // and confirming choose which view is drawn, and cooledNote replaces the whole page while it
    // is non-null.
    var reviewing by remember { mutableStateOf(false) }
    var targetO2 by remember { mutableStateOf(21.0) }
    var targetHe by remember { mutableStateOf(0.0) }
    var startPressure by remember { mutableStateOf(200.0) }
    var confirming by remember { mutableStateOf(false) }
    var fillO2 by remember { mutableStateOf(21.0) }
    var fillHe by remember { mutableStateOf(0.0) }
    var cooledNote by remember { mutableStateOf<String?>(null) }
    // The session is read once per composition, and the callbacks below capture this value rather
    // than rereading the store.
    val session = store.live

    // Pre-fills the start check with the plan's start gas (percent) and pressure, one decimal each.
    fun beginConfirm(plan: BlendPlan) {
        // Percentages are rounded to one decimal. For example, an o2 of 0.321 gives round(321.0) =
        // 321, which divided by 10.0 is 32.1.
        targetO2 = Math.round(plan.startGas.o2 * 1000) / 10.0
        targetHe = Math.round(plan.startGas.he * 1000) / 10.0
        startPressure = Math.round(plan.startPressure * 10) / 10.0
        reviewing = true
    }

    fun startSession() {
        // The pressure field is clamped to 0 to 400 before the plan is checked, so the clamp
        // applies even when there is no plan.
        startPressure = Math.min(Math.max(startPressure, 0.0), 400.0)
        val plan = plan ?: return
        val problem = store.problem.copy(startGas = plan.startGas, startPressure = plan.startPressure)
        // The key depends on whether live cooling is on. A key with no saved entry starts from a
        // default ThermalCalibration.
        val key = cylinder.calibrationKey(store.settings.liveCooling)
        store.live = LiveBlendSession(
            problem,
            plan,
            store.settings.model,
            store.settings.ambientC,
            store.settings.liveCooling,
            cylinder.thermal,
            key,
            store.settings.thermalCalibration[key] ?: ThermalCalibration()
        )
        // The target is recorded only after the live session has been set.
        store.recordTarget(problem.targetGas)
        reviewing = false
    }

    fun saveCalibration(session: LiveBlendSession) {
        // Adding a pair to the map overwrites any earlier calibration stored under the same key.
        store.editSettings { next -> next.copy(thermalCalibration = next.thermalCalibration + Pair(session.calibrationKey, session.calibration)) }
    }

    fun exitFill() {
        // The calibration is saved from the live session before resetLive is called, so what was
        // learned during an abandoned fill is kept.
        store.live?.let { saveCalibration(it) }
        store.resetLive()
        reviewing = false
        nav.pop()
    }

    fun finish() {
        // The note is cleared first so a returning screen does not show the summary.
        cooledNote = null
        store.resetLive()
        nav.popToRoot()
    }

    // Records the analysed fill on the library tank, books the supply gas used and
    // leaves a summary note for the result view.
    fun complete(session: LiveBlendSession) {
        val pair = InputRange.gas(fillO2, fillHe)
        val gas = Gas.trimix(pair.first, pair.second)
        val finalPressure = Math.round(session.finalPressure * 10) / 10.0
        // If the tank is no longer in the library, nothing is recorded, no calibration is saved
        // and no note appears.
        val tank = library.tanks.firstOrNull { it.id == store.tankID } ?: return
        // Deep copy through JSON so the stored tank is not mutated in place.
        val filled = diveJson.decodeFromString<Tank>(diveJson.encodeToString(tank))
        filled.recordFill(gas, finalPressure)
        // Supplies are deducted by tanksAfterBlend from the list that already holds the filled
        // copy.
        library.storesetTanks(
            tanksAfterBlend(library.tanks.map { if (it.id == tank.id) filled else it }, session.supplies)
        )
        saveCalibration(session)
        store.storeProblem(store.problem.afterFill(gas, finalPressure, session.supplies))
        val mix = "O\u2082 " + format("%.1f%%", gas.o2 * 100) +
            (if (gas.he > 0.0005) " He " + format("%.1f%%", gas.he * 100) else "")
        // This note switches the page to the result view on the next composition.
        cooledNote = locf("%@ 气瓶现在是", BlendCylinder(filled).sizeText) + "\n" +
            gas.badge + " · " + settings.p1(finalPressure) + "\n" +
            locf("%@（最终分析）· 冷却后压力", mix)
    }

    val onBack = {
        if (session != null) confirming = true else nav.pop()
    }

    WithPageMargins {
        AppPage(
            title = loc("混气中"),
            onBack = onBack
        ) {
            // The branches are checked in a fixed order: result note, exit confirmation, no
            // session, live fill. Each one ends the page early with return@AppPage.
            val note = cooledNote
            if (note != null) {
                GlassCard {
                    Text(note, color = AppColor.Ink, fontSize = atSpFromPt(14))
                }
                Spacer(Modifier.height(8.dp))
                PrimaryButton(loc("回首页"), onClick = { finish() })
                Spacer(Modifier.height(8.dp))
                // Clearing the note keeps the live session, so the fill fields appear again for a
                // further top-up.
                GhostButton(loc("继续补气"), onClick = { cooledNote = null })
                return@AppPage
            }

            if (confirming) {
                GlassCard {
                    Text(
                        loc("真的结束本次混气？"),
                        color = AppColor.Ink,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        loc("结束后不会留下气瓶状态。已加的气是真实气源消耗；真正回到空瓶或复核压力，是下一次继续混气的输入。"),
                        color = AppColor.Secondary,
                        fontSize = atSpFromPt(13)
                    )
                    Spacer(Modifier.height(8.dp))
                    DangerButton(loc("是，结束"), onClick = { exitFill() })
                    Spacer(Modifier.height(8.dp))
                    GhostButton(loc("继续混气"), onClick = { confirming = false })
                }
                return@AppPage
            }

            // A null plan means the target cannot be blended, so only a route home is offered.
            if (session == null) {
                if (plan == null) {
                    GlassCard {
                        Text(loc("这不是一种可混气的目标气体。"), color = AppColor.Secondary)
                    }
                    Spacer(Modifier.height(8.dp))
                    PrimaryButton(loc("回首页"), onClick = { nav.popToRoot() })
                    return@AppPage
                }
                Text(
                    loc("这只负责给瓶里添加/放出气体。空瓶或剩余不能换掉下一次混气的起点参考；复核压力或回空瓶，足以开始一条新参考。"),
                    color = AppColor.Ink,
                    fontSize = atSpFromPt(14)
                )
                Spacer(Modifier.height(10.dp))
                if (!reviewing) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        PrimaryButton(loc("我知道了，开始混气"), onClick = { beginConfirm(plan) })
                        GhostButton(loc("返回"), onClick = { nav.pop() })
                    }
                    return@AppPage
                }
                // Text that does not parse is ignored. Because the field shows the number's
                // toString, it falls back to the last valid value; clearing the field, for
                // example, leaves the old number in place.
                TextField(value = targetO2.toString(), onValueChange = { s -> s.toDoubleOrNull()?.let { targetO2 = it } })
                TextField(value = targetHe.toString(), onValueChange = { s -> s.toDoubleOrNull()?.let { targetHe = it } })
                TextField(value = startPressure.toString(), onValueChange = { s -> s.toDoubleOrNull()?.let { startPressure = it } })
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    PrimaryButton(loc("完成"), onClick = { startSession() })
                    GhostButton(loc("返回"), onClick = { reviewing = false })
                }
                return@AppPage
            }

            // The analysed fill starts at 21.0 and 0.0 and is not reset after a completion.
            TextField(value = fillO2.toString(), onValueChange = { s -> s.toDoubleOrNull()?.let { fillO2 = it } })
            TextField(value = fillHe.toString(), onValueChange = { s -> s.toDoubleOrNull()?.let { fillHe = it } })
            Spacer(Modifier.height(8.dp))
            PrimaryButton(loc("完成（记录填充）"), onClick = { complete(session) })
            Spacer(Modifier.height(1.dp))
        }
        // The system back gesture goes through the same onBack logic as the page's back button.
        BackHandler { onBack() }
    }
}
