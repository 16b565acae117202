/*
 * Shared base for the Robolectric Compose tests. Each test object starts a local update feed,
 * points the app at it through a system property and clears the AppState singleton before the
 * compose rule launches MainActivity, so every test gets a fresh state. The helpers find nodes by
 * localized text, scroll to them when they can, click, and wait for idle; screenshots are
 * software-drawn into PNG files.
 */
package com.rendavan.app

import android.graphics.Bitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.rendavan.stubs.FeedServer
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Base of the app tests: a fresh AppState, a local update feed, and the app started past the disclaimer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    /**
     * This runs while the test object is built, ahead of the rule property, so the feed URL and
     * the cleared singleton are in place before the activity starts.
     */
    val feed = FeedServer("""{"android":{"version":"1.0.0"}}""").also {
        System.setProperty("rendavan.updateUrl", it.url)
        // Nulls the static instance field by reflection, so AppState.get builds a new state.
        AppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stopFeed() = feed.close()

    val app: AppState get() = AppState.get(rule.activity)

    fun text(key: String): SemanticsNodeInteraction = rule.onNodeWithText(loc(key), substring = true)

    fun click(key: String) {
        // Taking the first of all matches means duplicate texts don't fail the way a single-node
        // lookup would.
        val node = rule.onAllNodesWithText(loc(key), substring = true)[0]
        // Scrolling fails for a node outside any scrollable container, so that failure is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    fun acceptDisclaimer() {
        click("我已阅读并理解上述风险")
        click("同意并继续")
        rule.waitForIdle()
    }

    /** Software-draws the window (captureToImage hangs under Robolectric) and saves it under target/. */
    fun screenshot(name: String) {
        val window = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(android.graphics.Canvas(bmp))
        // mkdirs creates target/screenshots on first use.
        File("target/screenshots/$name.png").apply { parentFile.mkdirs() }.outputStream().use {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
