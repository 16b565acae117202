/*
 * Saves and edits plans, chains a repetitive dive two hours after the first, and deletes a plan
 * after a confirm dialog. It then checks that a new `AppState` reads back the same plans, tanks,
 * profiles and machines. `restart()` clears the singleton, so each call reads everything from disk
 * again. Two further tests check that residual loading drops with a longer surface interval and
 * that the ascent-rate migration runs only once.
 */
package com.rendavan.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.PlanChain
import com.rendavan.divekit.Tank
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Saved plans, a repetitive day and the library across a restart. The window is 320dp
 * wide: a Compose dialog holding a text field never idles under Robolectric on wider windows
 * (robolectric/robolectric#8460).
 */
@Config(qualifiers = "w320dp-h891dp")
class SavedPlansTest : AppTest() {
    private fun shows(s: String) = rule.onAllNodesWithText(loc(s), substring = true).onFirst().assertExists()
    private fun settle() { rule.mainClock.advanceTimeBy(1000); rule.waitForIdle() }
    /**
     * Uses the last text field and the last matching button, because the prompt sits above a
     * screen with the same labels.
     */
    private fun prompt(value: String, confirm: String) {
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(value)
        rule.onAllNodesWithText(loc(confirm)).onLast().performClick()
        settle()
    }
    private fun restart(): AppState {
        AppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return AppState.get(rule.activity)
    }

    @Test
    fun savedPlansAndARepetitiveDay() {
        acceptDisclaimer()
        app.library.upsert(Tank(name = "Tx21/35", o2 = 21.0, he = 35.0, waterVolume = 24.0, workingPressure = 232.0))
        app.library.upsert(PlanText.newPlan(app).apply { name = "Reef" })
        // Wreck copies the first level at 45 m, and the list row shows it as 45 m 25′.
        app.library.upsert(PlanText.newPlan(app).apply { name = "Wreck"; levels = listOf(levels[0].copy(depth = 45.0)) })
        click("Deco Planner")
        shows("45 m 25′")

        // Edit, rename through the prompt, save again.
        click("Reef")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("20")
        click("修改名称")
        prompt("Reef 2", "保存")
        click("保存")

        // A repetitive dive 2 h later starts from the first dive's residual.
        click("下一次潜水")
        // Creates the next dive after a two-hour surface interval.
        prompt("2", "创建")
        // The repetitive dive is the only plan with a previous-plan link.
        val second = app.library.plans.single { it.previousPlanID != null }
        val res = app.library.residual(second, app.settings.planner)!!.summary
        shows("Reef 2 · 2")
        // CNS, the leading compartment with its load, and surface GF, all taken from the residual
        // carried from the first dive.
        listOf("${displayInt(res.cns)} %", "#${res.leadingCompartment} · ${displayInt(res.loadPercent)} %",
            "${displayInt(res.surfaceGF)} %").forEach { shows(it) }
        screenshot("repetitive-dive")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        settle()
        shows(locf("间隔 %@ h", "2"))
        // The chain's name is shared by every dive of that day.
        rule.onNodeWithTag(loc("计划名称")).performTextReplacement("Reef day")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        settle()

        // One row per day: the chain opens ChainListView with both dives.
        shows("多次")
        click("Reef day")
        shows("这一天所有潜水共用这个名称。")
        // Both dives share the same summary text, so it appears twice.
        rule.onAllNodesWithText(PlanText.diveSummary(second, app.settings)).assertCountEquals(2)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()

        // Delete after the confirm dialog; cancel keeps the plan.
        rule.onNodeWithText("Wreck").performTouchInput { longClick() }
        // Cancel closes the dialog and keeps Wreck.
        click("取消")
        rule.onNodeWithText("Wreck").performTouchInput { longClick() }
        rule.onNodeWithText(loc("删除")).performClick()
        settle()
        rule.onAllNodesWithText("Wreck").assertCountEquals(0)
        screenshot("plan-list-day")

        // Plans, profiles, machines and tanks are read back from library.json by a new AppState.
        app.library.upsert(DiveProfile.newMachine("JJ"))
        // Keeps the old library instance to compare with the one built after the restart.
        val before = app.library
        val after = restart().library
        assertEquals(before.plans.map { it.id to it.name }, after.plans.map { it.id to it.name })
        // Compares only IDs, in order, for tanks, profiles and machines.
        assertEquals(listOf(before.tanks, before.profiles, before.machines).map { l -> l.map { it.id } },
            listOf(after.tanks, after.profiles, after.machines).map { l -> l.map { it.id } })
    }

    @Test
    fun aLongerSurfaceIntervalLeavesLessLoading() {
        val first = PlanText.newPlan(app).also(app.library::upsert)
        // Each call builds a new next dive from the same first plan with a different interval.
        fun residual(hours: Double) = app.library.residual(PlanChain.makeNext(first, hours), app.settings.planner)!!.summary
        assertTrue(residual(6.0).loadPercent < residual(1.0).loadPercent)
        assertTrue(residual(6.0).cns < residual(1.0).cns)
    }

    @Test
    fun theDecoAscentRateMigrationRunsOnce() {
        // Writes a profile with the former deco ascent rate.
        fun oldRate() = app.library.upsert(app.library.profiles[0].copy().apply { decoAscentRate = DiveProfile.formerDecoAscentRate })
        oldRate()
        // Resets the flag so the next restart runs the migration.
        app.prefs.edit().putBoolean("migration.decoAscentRate10", false).commit()
        // The migration rewrites the former rate to 10.
        assertEquals(10.0, restart().library.profiles[0].decoAscentRate, 1e-9)
        oldRate()
        // The first restart leaves the flag set, so this second restart keeps the former rate.
        assertEquals(DiveProfile.formerDecoAscentRate, restart().library.profiles[0].decoAscentRate, 1e-9)
    }
}
