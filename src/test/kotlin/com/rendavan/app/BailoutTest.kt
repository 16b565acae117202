/*
 * Tests a rebreather plan's bailout handling, both through the UI and by calling the plan and
 * drill functions directly. ccPlan builds a one-level plan of 40 m for 25 minutes with a
 * rebreather machine, and its diluent size can be varied. The UI test adds an open-circuit bailout
 * cylinder in the editor and then opens the drill. The other tests check when the diluent counts
 * as bailout, which gas is picked for the bottom, that a higher stress RMV uses more gas, and that
 * a turn partway through a level keeps the minutes already run.
 */
package com.rendavan.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.Gas
import com.rendavan.divekit.PlanCircuit
import com.rendavan.divekit.PlanLevel
import com.rendavan.divekit.PlanTank
import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.Tank
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A CC plan's bailout section and the bailout drill. */
class BailoutTest : AppTest() {
    /**
     * Every test tank is filled to 207 bar, and the caller sets its name, O₂ percent and water
     * volume.
     */
    private fun tank(name: String, o2: Double, liters: Double) = Tank(name = name, o2 = o2, waterVolume = liters, workingPressure = 207.0)

    private fun ccPlan(diluentLiters: Double = 3.0) = SavedPlan(
        name = "BO plan", levels = listOf(PlanLevel(depth = 40.0, minutes = 25.0)), circuit = PlanCircuit.rebreather,
    ).apply {
        selectMachine(DiveProfile.newMachine("Rebreather X").apply { diluent = tank("Dil", 21.0, diluentLiters); oxygen = tank("Oxy", 100.0, 3.0) })
    }

    @Test
    fun bailoutTankSetUpInTheEditorDrivesTheDrill() {
        app.library.upsert(tank("BO50", 50.0, 11.0))
        app.library.upsert(ccPlan())
        acceptDisclaimer()
        click("Deco Planner")
        click("BO plan")
        // Without a bailout cylinder the drill shows why it can't run.
        click("逃生气体演练")
        text("未选择 OC 逃生气瓶。").assertIsDisplayed()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        click("添加 OC 逃生气瓶")
        click("BO50")
        click("逃生气体演练")
        // The stay-on-loop table comes first; the bailout table is the next page.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        rule.waitForIdle()
        screenshot("bailout-drill")
        text("TTS").assertIsDisplayed()
        rule.onAllNodesWithText("→ EAN50").onFirst().assertIsDisplayed()
    }

    @Test
    fun diluentCountsAsBailoutOnlyWhenSwitchedOnAndOverThreeLiters() {
        val big = ccPlan(4.0).apply { diluentAsBailout = true }
        assertEquals(listOf(21.0), big.effectiveBailoutTanks.map { it.tank.o2 })
        // Exactly 3 L of diluent does not count even with the switch on, so the limit is strictly
        // more than 3 L.
        assertTrue(ccPlan(3.0).apply { diluentAsBailout = true }.effectiveBailoutTanks.isEmpty())
        assertTrue(ccPlan(4.0).effectiveBailoutTanks.isEmpty())
    }

    @Test
    fun bottomBailoutGasIsTheOneBreathableAtTheDeepestLevel() {
        val plan = ccPlan().apply { bailoutTanks = listOf(PlanTank(tank = tank("BO50", 50.0, 11.0)), PlanTank(tank = tank("BO21", 21.0, 11.0))) }
        // At 40 m, roughly 5 bar absolute, EAN50 would give a ppO₂ of about 2.5 bar, so the 21 %
        // tank is the one chosen.
        assertEquals(Gas.air, bottomBailoutGas(app, plan))
    }

    @Test
    fun drillScanBreathesTheStressRmv() = runBlocking {
        val plan = ccPlan().apply { bailoutTanks = listOf(PlanTank(tank = tank("BO21", 21.0, 24.0))) }
        // Runs the drill at the given stress RMV and sums the litres used at the scan point with
        // the longest time to surface.
        fun used(rmv: Double): Double {
            val params = app.library.params(plan)
            val r = runBlocking {
                drillBailout(plan, params, app.settings, app.library, false, plan.effectiveBailoutTanks,
                    mutableStateOf(rmv), mutableStateOf(5.0), params.gfBailout)
            }
            assertEquals(null, r.error)
            // The drill scan must hold 25 entries for the 25-minute level.
            assertEquals(25, r.scan.size)
            return r.scan.maxByOrNull { it.timeToSurface }!!.plan.gasUsage.sumOf { it.liters }
        }
        // Doubling the RMV must raise the gas used, so the drill breathes the stress RMV.
        assertTrue(used(40.0) > used(20.0))
    }

    @Test
    fun bailoutMidLevelKeepsTheLevelRunSoFar() = runBlocking {
        val plan = ccPlan().apply { bailoutTanks = listOf(PlanTank(tank = tank("BO21", 21.0, 24.0))) }
        val params = app.library.params(plan)
        val r = drillBailout(plan, params, app.settings, app.library, false, plan.effectiveBailoutTanks,
            mutableStateOf(30.0), mutableStateOf(5.0), params.gfBailout)
        // Turned ten minutes in, partway through the level: the report runs without a gap up to the turn.
        val turn = r.scan[9]
        assertEquals(10.0, turn.time, 1e-9)
        // Segments that end by minute 10 must add up to exactly 10 minutes, so the report has no
        // gap before the turn.
        assertEquals(10.0, turn.plan.segments.filter { it.runtime <= 10.0 + 1e-9 }.sumOf { it.minutes }, 1e-6)
    }
}
