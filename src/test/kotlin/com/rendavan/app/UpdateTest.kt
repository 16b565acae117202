/*
 * Drives the app's update prompt end to end against a local feed whose body the tests swap. A
 * newer feed shows the dialog, and dismissing it with 稍后 still records the check time. Skipping a
 * version stores it so that version stays silent. Older, unparsable or unreachable feeds show
 * nothing. The check helper clears the stored time and recreates the activity so each call runs
 * the check again.
 */
package com.rendavan.app

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import com.rendavan.divekit.UpdateCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    private val newer = """{"android":{"version":"2.1.0","url":"https://dl.example/app.apk",
        "notes":{"en":"Faster blender","zh-Hans":"混气更快"}}}"""

    /** Runs the check from a fresh start (past the 24-hour throttle); true when the dialog shows. */
    private fun check(): Boolean {
        // Without clearing this, the recreated activity would skip the check, and every later
        // assertTrue(check()) would fail.
        app.prefs.edit().remove("updateLastCheck").commit()
        rule.activityRule.scenario.recreate()
        Thread.sleep(400)
        rule.waitForIdle()
        return rule.onAllNodesWithText(loc("去下载")).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun promptsForNewerFeedSkipsLaterAndOpensLink() {
        feed.body = newer
        acceptDisclaimer()
        rule.waitUntil(5000) { rule.onAllNodesWithText(loc("去下载")).fetchSemanticsNodes().isNotEmpty() }
        text("Faster blender").assertExists()
        click("稍后")
        assertFalse(rule.onAllNodesWithText(loc("去下载")).fetchSemanticsNodes().isNotEmpty())
        // Dismissing with 稍后 still stamps updateLastCheck, so the throttle applies after a
        // dismissal too.
        assertTrue(app.prefs.getLong("updateLastCheck", 0L) > 0)

        assertTrue(check())
        click("本次更新不提示")
        click("去下载")
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://dl.example/app.apk", intent.data.toString())
        // Choosing 本次更新不提示 before 去下载 stores the feed's version string as the skipped one.
        assertEquals("2.1.0", app.prefs.getString("updateSkippedVersion", null))
        assertFalse(check())                       // the skipped version stays silent

        // A feed with version 2.0.7 and no url, and then a body that is not JSON, must both leave
        // the dialog hidden.
        for (body in listOf("""{"android":{"version":"2.0.7"}}""", "not json")) {
            feed.body = body
            assertFalse(check())
        }
        feed.close()                               // unreachable server
        assertFalse(check())
    }

    @Test
    fun promptsOnlyForNewerUnskippedVersions() {
        // Version parts compare as numbers, so 10 beats 7. The leading v is ignored. The skipped
        // 2.1.0 counts as equal to 2.1, so the skip holds.
        assertTrue(UpdateCheck.shouldPrompt("2.0.7", "2.0.10", null))
        assertFalse(UpdateCheck.shouldPrompt("2.0.7", "v2.0.7", null))
        assertFalse(UpdateCheck.shouldPrompt("2.0.7", "2.1", "2.1.0"))
        assertNull(UpdateCheck.parse("""{"android":{"url":"x"}}"""))   // an entry without version is rejected
    }
}
