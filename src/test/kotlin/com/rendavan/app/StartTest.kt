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
        screenshot("home")
        text("Deco Planner").assertIsDisplayed()
        text("混气").assertIsDisplayed()
        screenshot("home")
        assertEquals("com.rendavan.app:string/app_name", rule.activity.resources.getResourceName(R.string.app_name))

        click("Deco Planner")
        text("气瓶库").assertIsDisplayed()
        screenshot("planner")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        click("混气")
        rule.waitForIdle()
        assertEquals(AppModule.blender, app.router.module)
        screenshot("blender")
    }
}
