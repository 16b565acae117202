/*
 * Builds a dive in the planner UI with three library tanks and a CCR machine, then checks what the
 * screen shows. The displayed numbers are checked against values recomputed by `PlanCalculator`
 * from the saved draft, so the screen and the calculator must agree. The test then sets a
 * gas-switch depth override, rejects a deeper one, switches to CC with a diluent and oxygen, and
 * saves. Two short tests cover depth formatting and the error for a plan with no bottom gas.
 */
package com.rendavan.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.rendavan.divekit.DepthUnit
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.PlanCalculator
import com.rendavan.divekit.PlannerError
import com.rendavan.divekit.RuntimeFormat
import com.rendavan.divekit.Tank
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Plan a dive from the plans tab, read its computed result, edit a gas switch, go CC, save. */
class PlanDiveTest : AppTest() {
    /**
     * Substring match on the first hit, so text repeated elsewhere on screen still passes.
     */
    private fun shows(s: String) = rule.onAllNodesWithText(loc(s), substring = true).onFirst().assertExists()
    /**
     * Advances the test clock by one second before idling, so time-based work queued by the screen
     * has run before any assertion.
     */
    private fun settle() { rule.mainClock.advanceTimeBy(1000); rule.waitForIdle() }

    @Test
    fun planADiveEditItsGasSwitchAndSaveIt() {
        acceptDisclaimer()
        listOf(Tank(name = "Tx21/35", o2 = 21.0, he = 35.0, waterVolume = 24.0, workingPressure = 232.0),
            Tank(name = "Deco40", o2 = 40.0, waterVolume = 11.1, workingPressure = 207.0),
            Tank(name = "O2 3L", o2 = 100.0, waterVolume = 3.0, workingPressure = 200.0)).forEach(app.library::upsert)
        // The machine is only used later, in the CC section.
        app.library.upsert(DiveProfile.newMachine("JJ"))
        click("Deco Planner")
        rule.onNodeWithContentDescription(loc("新建")).performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("40")
        click("添加")
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement("30")
        rule.onNodeWithTag("Profile", useUnmergedTree = true).performClick()
        rule.onAllNodesWithText(loc("默认 OC")).onLast().performClick()
        rule.onAllNodesWithContentDescription(loc("更换气瓶"))[0].performClick()
        click("Tx21/35")
        // This notice appears while the plan has only its bottom gas; it must be seen before a
        // deco tank is added.
        text("本计划没有阶段 / 减压气体，所有减压停留都用底部气体。需要换气请在计划里「添加气瓶」。").assertExists()
        click("添加气瓶")
        click("Deco40")
        settle()

        // The result on screen is what divekit computes from the saved draft.
        val plan = app.library.plans.single()
        val r = PlanCalculator.compute(plan, app.library.params(plan), app.settings.planner)
        listOf("${RuntimeFormat.clock(r.plan.runtime)} min", "${RuntimeFormat.duration(r.plan.timeToSurface)} min",
            app.settings.depth(r.plan.firstStopDepth!!), "${displayInt(r.plan.cns)} %", r.gf.label, "→ EAN40",
        ).forEach { shows(it) }
        val env = PlanCalculator.settings(plan, app.library.params(plan), app.settings.planner).first.environment
        WarningItem.forPlan(plan, r, env, app.settings).forEach { shows(it.text) }
        // Two tanks are used: the bottom mix and Deco40.
        assertEquals(2, r.tankUsage.size)
        r.tankUsage.forEach { shows("${app.settings.gasAmount(it.needed)} / ${app.settings.gasAmount(it.available)}") }
        screenshot("plan-oc")

        // A switch depth GasSelector accepts is saved; one past the gas's MOD keeps Confirm disabled.
        click("换气")
        // The field is found by its localized label, used as a test tag.
        rule.onNodeWithTag(loc("切换深度")).performTextReplacement("18")
        click("确认")
        settle()
        assertEquals(18.0, app.library.plans.single().switchOverrides.single().depth, 1e-9)
        // The ICD risk note appears for the overridden switch at 18 m.
        text(loc("ICD 风险") + " · 18 m").assertExists()
        click("换气")
        // EAN40 reaches ppO₂ 1.6 at 4.0 bar, which is about 30 m at 10 m per bar, so 35 m is too
        // deep.
        rule.onNodeWithTag(loc("切换深度")).performTextReplacement("35")
        rule.onNodeWithText(loc("确认")).assertIsNotEnabled()
        text("这个深度不能切换到该气体。").assertExists()
        // Back closes the dialog without saving the rejected depth.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()

        // CC with the machine, a diluent and oxygen: the loop runs on the machine's setpoints.
        click("CC")
        click("选择稀释气")
        click("Tx21/35")
        click("选择氧气瓶")
        click("O2 3L")
        settle()
        // The machine's setpoints appear as a range, and the bottom setpoint as 1.60.
        shows("1.30→1.60")
        shows("SP 1.60")
        screenshot("plan-cc")

        // Switching back to OC before saving makes the list row show the OC bottom mix.
        click("OC")
        click("保存")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        text("40 m · 10 min · 21/35").assertExists()
        screenshot("plan-list")
    }

    @Test
    fun depthsFormatInTheChosenUnit() {
        assertEquals("30 m", DepthUnit.meters.format(30.0))
        // 30 m is 98.43 ft, which is shown as 98.
        assertEquals("98 ft", DepthUnit.feet.format(30.0))
    }

    @Test
    fun aPlanWithoutBottomGasIsRefused() {
        // With no main tank the plan has no levels, and `compute` throws `PlannerError.NoLevels`.
        val plan = PlanText.newPlan(app).apply { mainTank = null }
        assertThrows(PlannerError.NoLevels::class.java) {
            PlanCalculator.compute(plan, app.library.params(plan), app.settings.planner)
        }
    }
}
