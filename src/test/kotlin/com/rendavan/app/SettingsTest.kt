/*
 * Changes settings on screen and checks that they appear on other screens and survive a new
 * `AppState`. The settings covered are the depth unit, a user cylinder spec, language, altitude
 * and the descent-time option. The restart also reloads the string tables, so the chosen language
 * is read back from disk. `SettingsRulesTest` checks unit presets and the CCR catalog store
 * without the UI. In that store, bundled models can be edited, hidden and reverted, custom brands
 * and models can be added and removed, and all of it persists.
 */
package com.rendavan.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.rendavan.divekit.CCRBrand
import com.rendavan.divekit.CCRModel
import com.rendavan.divekit.CCRMount
import com.rendavan.divekit.CCRType
import com.rendavan.divekit.CylinderSearch
import com.rendavan.divekit.DepthUnit
import com.rendavan.divekit.GasVolumeUnit
import com.rendavan.divekit.UnitPreferences
import com.rendavan.divekit.UnitPreset
import com.rendavan.divekit.VolumeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Language, units, planner settings and a user spec show on other screens and survive a restart. */
class SettingsTest : AppTest() {
    private fun type(tag: String, value: String) {
        // Tags are localized labels, so the tag passes through `loc` first.
        rule.onNodeWithTag(loc(tag)).performTextReplacement(value)
        rule.waitForIdle()
    }

    private fun openSettings() {
        rule.onNodeWithContentDescription(loc("设置")).performClick()
        rule.waitForIdle()
    }

    @Test
    fun settingsShowElsewhereAndSurviveRestart() {
        acceptDisclaimer()
        click("关于")
        // The about screen shows the app version label.
        text(AppVersion.label).assertIsDisplayed()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        click("使用前必读")
        click("完成")  // the disclaimer sheet closes
        openSettings()
        click("深度")
        // Feet is chosen before the altitude entry, so 3281 is read as feet.
        click("ft")
        click("气瓶规格")
        click("新建规格")
        type("品牌（可空）", "Acme")
        type("名称（如 S80、12 L）", "X15")
        type("水容积", "15")
        click("保存")
        text("Acme X15").assertIsDisplayed()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("Units").assertIsDisplayed()  // English: the en table
        click("语言")
        click("简体中文")
        rule.onNodeWithText("单位").assertIsDisplayed()  // 简体中文: the source text
        click("完成")
        click("Deco Planner")
        openSettings()
        type("海拔", "3281")  // feet now: 1000 m
        // 0.899 bar is the surface pressure shown for 1000 m.
        text("0.899 bar").assertIsDisplayed()
        // Turns off the option that counts descent in bottom time.
        rule.onNodeWithTag(loc("底部时间含下潜时间")).performClick()
        click("保存")
        rule.onNodeWithContentDescription(loc("新建")).performClick()
        rule.waitForIdle()
        text("底部时间为在该深度的停留时间（不含下潜）。").assertIsDisplayed()
        // END is shown in feet because of the unit chosen above.
        text("END 98 ft").assertIsDisplayed()  // the plan shows the chosen depth unit
        screenshot("settings-plan")

        // A restart: a new AppState and string tables on the same files.
        AppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val again = AppState.get(rule.activity)
        // Reloads the string tables so the saved language is read again.
        Strings.load(rule.activity)
        assertEquals(AppLanguage.zhHans, Strings.language)
        assertEquals(DepthUnit.feet, again.settings.units.depth)
        // Altitude is stored in metres: 3281 ft × 0.3048 = 1000.05 m, within 0.1 of 1000.
        assertEquals(1000.0, again.settings.altitude, 0.1)
        assertFalse(again.settings.planner.levelTimeIncludesDescent)
        assertEquals("Acme X15", CylinderSearch.search("Acme", again.library.specTable).single().spec.displayName)
    }
}

/**
 * Robolectric supplies the application `Context` that the catalog store needs.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @Test
    fun volumeUnitMovesGasVolumeAndOneChangeMakesCustom() {
        // Changing only the volume unit on the metric preset also moves RMV to cubic feet and
        // marks the preset custom.
        val u = UnitPreferences.metric.apply { volume = VolumeUnit.cubicFeet }
        assertEquals(GasVolumeUnit.cubicFeet, u.rmv)
        assertEquals(UnitPreset.custom, u.preset)
    }

    @Test
    fun catalogEditsPersistAndBundledModelsOnlyHideOrRevert() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val store = CCRCatalogStore(context)
        val bundled = store.base.models.first()
        // An edit to a bundled model is stored as that model's SP list.
        store.save(bundled.copy(sp = listOf(0.6, 1.2)))
        store.setHidden(true, bundled.id)
        val brand = CCRBrand(id = CCRCatalogStore.newID(), name = "Zeta", custom = true)
        store.save(brand)
        store.save(CCRModel(id = CCRCatalogStore.newID(), brand = brand.id, model = "Z1", type = CCRType.eCCR, mount = CCRMount.back, custom = true))
        // The store refuses to delete a bundled model; later checks show the model still exists.
        store.deleteModel(bundled.id)  // refused: a bundled model can only be hidden or reverted

        val again = CCRCatalogStore(context)  // read back from filesDir/ccr-catalog.json
        assertEquals(listOf(0.6, 1.2), again.model(bundled.id)!!.sp)
        assertTrue(again.isHidden(bundled))
        // A hidden model is missing from the visible view but still found in the full catalog.
        assertNull(again.visible.model(bundled.id))
        assertEquals(listOf("Z1"), again.all.models(brand.id).map { it.model })
        again.revertModel(bundled.id)
        // Reverting restores the bundled SP list.
        assertEquals(bundled.sp, again.model(bundled.id)!!.sp)
        again.deleteBrand(brand.id)
        assertNull(again.brand(brand.id))
        // Deleting a brand also removes its custom models.
        assertTrue(again.all.models(brand.id).isEmpty())
    }
}
