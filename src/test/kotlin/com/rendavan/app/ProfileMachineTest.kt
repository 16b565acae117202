/*
 * Edits an OC profile and a CCR machine through their screens, then builds a new `AppState` to
 * check that the edits were read back from disk. Bar buttons are found by position under the
 * screen title: index 0 is back, index 1 is the copy or add action, and the last is save. Two
 * rules tests check brand-based renaming of a machine and that the last profile is never deleted.
 */
package com.rendavan.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.filter
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.PlanCalculator
import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.Tank
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** OC profiles and CCR machines. 320 dp wide: wider windows freeze dialogs holding a text field under Robolectric (robolectric#8460). */
@Config(qualifiers = "w320dp-h891dp")
class ProfileMachineTest : AppTest() {
    /** Back, then the icon buttons of the screen titled [title]. */
    private fun barButtons(title: String) = rule.onAllNodesWithText(title).filter(hasClickAction().not())[0].onParent().onChildren().filter(hasClickAction())

    /**
     * Scrolls first because at 891 dp tall the field may be off screen.
     */
    private fun type(tag: String, value: String) {
        rule.onNodeWithTag(tag).performScrollTo().performTextReplacement(value)
        rule.waitForIdle()
    }

    @Test
    fun editProfileAndMachineSaveCopyDeleteAndReload() {
        app.library.upsert(Tank(name = "Dil TX", o2 = 18.0, he = 45.0, waterVolume = 3.0, workingPressure = 200.0))
        val name = app.library.profiles[0].name
        acceptDisclaimer()
        click("Deco Planner")
        rule.onAllNodesWithText(loc("Profile"))[0].performClick()
        click(name)
        // The GF low field's tag is the localized gas label plus " low"; 35 here later shows as GF
        // 35/80 and as 0.35.
        type(loc("空气 / 高氧") + " low", "35")
        rule.onNodeWithTag(loc("潜伴底部气体保留")).performScrollTo().performClick()
        type(loc("潜伴 RMV"), "25")
        // The last bar button saves.
        barButtons(name).onLast().performClick()
        rule.waitForIdle()
        text("GF 35/80").assertIsDisplayed()
        // Copy under a new name, then delete the copy.
        click(name)
        barButtons(name)[1].performClick()
        // The last name field belongs to the copy dialog, not the screen behind it.
        rule.onAllNodesWithTag(loc("名称")).onLast().performTextReplacement("Deep")
        rule.onNodeWithText(loc("复制")).performClick()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        // A long press opens the delete menu for the copy.
        rule.onNodeWithText("Deep").performTouchInput { longClick() }
        rule.onAllNodesWithText(loc("删除")).onLast().performClick()
        rule.waitForIdle()
        // Only the original profile remains after the copy is deleted.
        assertEquals(listOf(name), app.library.profiles.map { it.name })

        // A new machine from the catalog, its bottom setpoint and a diluent from the tank library.
        rule.onAllNodesWithText(loc("循环呼吸器"))[0].performClick()
        barButtons(loc("循环呼吸器"))[1].performClick()
        click("JJ-CCR")
        rule.onAllNodesWithText("JJ-CCR").onLast().performClick()
        type(loc("底部 SP"), "1.2")
        click("稀释气")
        click("Dil TX")
        barButtons("JJ-CCR").onLast().performClick()
        rule.waitForIdle()
        screenshot("machines")
        text("Tx 18/45").assertIsDisplayed()
        text("SP 1.20").assertIsDisplayed()

        // A new AppState on the same files, and a plan on the profile.
        AppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val reloaded = AppState.get(rule.activity)
        val machine = reloaded.library.machines.single()
        // The value typed as bottom SP is stored as `highSetpoint`.
        assertEquals(1.2, machine.highSetpoint, 1e-9)
        assertEquals(18.0, machine.diluent!!.o2, 1e-9)
        val profile = reloaded.library.profiles.single()
        assertEquals(25.0, profile.buddyRMV, 1e-9)
        val plan = SavedPlan(paramsProfileID = profile.id)
        // The GF low is stored as a fraction: 35 becomes 0.35.
        assertEquals(0.35, PlanCalculator.settings(plan, reloaded.library.params(plan), reloaded.settings.planner).first.gfLow, 1e-9)
    }

    @Test
    fun brandPickRenamesOnlyANameThatFollowsTheCatalog() {
        val catalog = app.ccrCatalog
        var picked: DiveProfile? = null
        pickBrand(DiveProfile.newMachine(), { picked = it }, catalog, null, catalog.brand("jj"))
        // A machine whose name still follows the catalog takes the brand's name plus a trailing
        // space.
        assertEquals("JJ-CCR ", picked!!.name)
        pickBrand(DiveProfile.newMachine("My loop"), { picked = it }, catalog, null, catalog.brand("jj"))
        // A custom name is kept, and no model ID is set.
        assertEquals("My loop", picked!!.name)
        assertEquals(null, picked!!.ccrModelID)
    }

    @Test
    fun theLastProfileCannotBeDeleted() {
        val only = app.library.profiles.single()
        app.library.deleteProfile(only.id)
        // Deleting the only profile does nothing.
        assertEquals(listOf(only.id), app.library.profiles.map { it.id })
    }
}
