/*
 * Runs a full blend on screen. A library tank is chosen, the solved plan is opened, and each live
 * step is filled and its gauge offset set. A bottle temperature is entered on the top-up. The
 * final analysis is then written back to the tank. A second fill then shows the calibration
 * learned from those steps, and the test clears it in two stages.
 */
package com.rendavan.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.rendavan.divekit.Tank
import org.junit.Assert.assertEquals
import org.junit.Test

class LiveBlendTest : AppTest() {
    /**
     * Finds an editable field by the text it currently shows, so it only works while that value is
     * unique on screen.
     */
    private fun field(value: String) = rule.onNode(hasSetTextAction() and hasText(value))

    /** From the blender's solved plan through the result bar to the steps screen. */
    private fun openSolvedPlan() {
        // Waits up to 8000 ms for a solution, because the result bar's title is built from it.
        rule.waitUntil(8000) { app.blender.solution() != null }
        rule.onNodeWithText(BlendResultSummary.title(app.blender.solution()!!, app.settings).first).performClick()
        click("开始 · 确认起始")
    }

    /** Starts and stops the current step, then aligns the gauge 1.2 bar above the app's reading. */
    private fun fillAndSettle(live: LiveBlendSession) {
        // The button label depends on whether the current step drains the cylinder or fills it.
        click(if (live.current!!.isDrain) "开阀放气" else "开始充气")
        // Stopping uses a long press; the settle panel with the gauge prompt appears afterwards.
        text(if (live.current!!.isDrain) "关阀" else "停止充气").performTouchInput { longClick() }
        text("压力表现在应读").assertExists()
        // The only node carrying a progress range is the gauge offset slider; setting it to 1.2
        // enters the offset.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.2f) }
        // Lets the offset recompose before the caller clicks the next button.
        rule.waitForIdle()
    }

    @Test
    fun liveSessionFromSolvedPlanUpdatesTankAndLearns() {
        acceptDisclaimer()
        val tank = Tank(name = "Steel 12", o2 = 21.0, waterVolume = 12.0, workingPressure = 232.0)
        rule.runOnIdle { app.library.upsert(tank) }
        click("混气")
        click("选择气瓶")
        click("Steel 12")
        field("50").performTextReplacement("60")
        field("220").performTextReplacement("210")
        openSolvedPlan()
        click("风扇")
        rule.onNodeWithText("+").performClick()   // room temperature 21 °C
        text("未校准").assertExists()
        // Cutting at "%" keeps only the text before the step number, so the click matches whatever
        // number is filled in.
        click(loc("确认 · 开始第 %d 步").substringBefore("%"))
        val live = app.blender.live!!
        // Only the first of the four steps is a drain; `fillAndSettle` chooses its labels from
        // this.
        assertEquals(listOf(true, false, false, false), live.steps.map { it.isDrain })
        repeat(3) {
            fillAndSettle(live)
            click(loc("开始第 %d 步 · %@").substringBefore("%"))
        }
        // The fourth step is the top-up, where the bottle-temperature field (default 40) appears.
        fillAndSettle(live)                         // compressor top-up: the bottle-temperature panel
        field("40").performTextReplacement("43")
        click("按此学习")
        click("继续补一点")
        // `fillAndSettle` runs five times in all (three in the loop plus two here), which is the
        // count checked later.
        fillAndSettle(live)
        screenshot("live-settling")
        click("完成")
        text("最终分析").assertExists()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("20.5")
        screenshot("live-done")
        click("完成 · 更新气瓶")
        click("好")
        val filled = app.library.tanks.first { it.id == tank.id }
        assertEquals(20.5, filled.o2, 1e-9)
        // The stored pressure is the final pressure rounded to 0.1 bar; for example, 209.96
        // becomes round(2099.6) / 10 = 210.0.
        assertEquals(Math.round(live.finalPressure * 10) / 10.0, filled.filledPressure!!, 1e-9)

        field("210").performTextReplacement("230")   // a new fill shows the learned calibration
        openSolvedPlan()
        click("模型校准")
        text("已学次数").assertExists()
        // The learned count of 5 matches the five aligned fills.
        rule.onNodeWithText("5").assertExists()
        screenshot("live-calibration")
        click("清除出气温度")
        // Clearing the outlet temperature removes its row but leaves the other calibration data
        // until the next clear.
        rule.onNodeWithText(loc("出气温度")).assertDoesNotExist()
        click("清除校准")
        assertEquals(emptyMap<String, Any>(), app.blender.settings.thermalCalibration)
    }
}
