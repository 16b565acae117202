/*
 * Starts at the safety notice, accepts it, checks the home screen's two entries and their resource
 * names, and opens the planner and then the blender, checking that the router switches to the
 * blender module.
 */
package com.rendavan.app

import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startsAtDisclaimerThenHomeOpensBothModules() {
        text("安全声明").assertIsDisplayed()
        screenshot("disclaimer")
        acceptDisclaimer()
        text("Deco Planner").assertIsDisplayed()
        text("混气").assertIsDisplayed()
        screenshot("home")
        // Resource names must keep this package prefix.
        assertEquals("com.rendavan.app:string/app_name", rule.activity.resources.getResourceName(R.string.app_name))
        assertEquals("com.rendavan.app:drawable/tank_twinset_detail", rule.activity.resources.getResourceName(R.drawable.tank_twinset_detail))

        click("Deco Planner")
        text("气瓶库").assertIsDisplayed()
        screenshot("planner")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        click("混气")
        rule.waitForIdle()
        // The blender click must switch the router's module, not just show its label.
        assertEquals(AppModule.blender, app.router.module)
        screenshot("blender")
    }
}
