package com.rendavan.app

import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.semantics.SemanticsProperties.EditableText
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.SemanticsProperties.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyNotDefined
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.rendavan.divekit.Buoyancy
import com.rendavan.divekit.CylinderFilter
import com.rendavan.divekit.CylinderSearch
import com.rendavan.divekit.CylinderSpecParser
import com.rendavan.divekit.GasClass
import com.rendavan.divekit.Tank
import com.rendavan.divekit.TankMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A tank made from a typed spec, its gas volume and buoyancy, picked into a plan; the library grid and filter. */
class TankLibraryTest : AppTest() {
    /** The top bar's + is an icon without a label: the first clickable node with no text, description or switch. */
    private fun plus() {
        rule.onAllNodes(hasClickAction() and keyNotDefined(Text) and keyNotDefined(ContentDescription) and
            keyNotDefined(EditableText) and keyNotDefined(ToggleableState))[0].performClick()
        rule.waitForIdle()
    }

    @Test
    fun tankFromTypedSpecIsPickedIntoPlan() {
        acceptDisclaimer()
        click("Deco Planner")
        rule.onNodeWithContentDescription(loc("新建")).performClick()
        click("11.1L")  // the new plan's bottom cylinder opens the tank picker
        plus()
        rule.onNodeWithTag(loc("品牌 + 型号，如 S80、Luxfer S80、12 L、LP85")).performTextReplacement("Aqualung 12L")
        click("匹配")
        rule.onNodeWithContentDescription("Japan Aqualung").assertExists()  // the spec row's maker logo
        text("2361 L").assertIsDisplayed()  // 12 L of air at 200 bar, real gas
        rule.onNodeWithTag(loc("浮力（空瓶）")).assertTextEquals("-1.87")
        text("估算").assertExists()
        rule.onNodeWithTag(loc("浮力（满瓶）")).performTextReplacement("-4.5")
        text("厂商").assertExists()
        click("重新估算")
        text("估算").assertExists()
        screenshot("tank-editor")
        click("保存")
        text("12L").assertExists()  // picked as the plan's bottom cylinder
        click("气瓶库")
        click("12 L")  // volume filter chip
        text("12 L · 200 bar").assertIsDisplayed()
        text("11.1 L · 207 bar").assertDoesNotExist()
        screenshot("tank-library")
    }
}

class TankRulesTest {
    @Test
    fun searchMatchesEveryWord() {
        val found = CylinderSearch.search("12L 232bar steel").map { it.spec }
        assertTrue(found.isNotEmpty())
        assertTrue(found.all { it.waterVolume == 12.0 && it.workingPressure == 232.0 && it.material == TankMaterial.steel })
        // a maker's alias finds its catalog name
        assertEquals(listOf("Japan Aqualung 12 L"), CylinderSearch.search("Aqualung 12L").map { it.spec.displayName })
        // a twinset prefix searches the rest and makes every match a twinset
        val twins = CylinderSearch.search("2x 7 L")
        assertEquals(CylinderSearch.search("7 L").map { it.spec }, twins.map { it.spec })
        assertTrue(twins.size > 1 && twins.all { it.doubles })
    }

    @Test
    fun doublesCountTwiceAndBuoyancyFollowsTheFormula() {
        val single = Tank.fromSpec("", 21.0, spec = "Aqualung 12L")!!
        val twin = Tank.fromSpec("", 21.0, spec = "2x Aqualung 12L")!!
        assertTrue(twin.doubles)
        assertEquals(2 * single.gasVolume(200.0), twin.gasVolume(200.0), 1e-9)
        assertEquals(2 * single.buoyancyEmpty!!, twin.totalBuoyancyEmpty!!, 1e-9)
        val (empty, full) = Buoyancy.estimate(16.3, 12.0, 200.0, TankMaterial.steel)
        assertEquals((16.3 / 7.85 + 12.0) * 1.025 - 16.3, empty, 1e-9)
        assertEquals(empty - 12.0 * 200.0 * 0.001225, full, 1e-9)
    }

    @Test
    fun filterOffersOnlyCombinationsThatHoldTanks() {
        val air = Tank(name = "", o2 = 21.0, waterVolume = 11.1, workingPressure = 207.0)
        val ean = Tank(name = "", o2 = 32.0, waterVolume = 12.0, workingPressure = 232.0)
        val f = CylinderFilter(gasClass = GasClass.nitrox)
        assertEquals(listOf(12.0), f.volumeOptions(listOf(air, ean)).map { it.total })
        assertEquals(listOf(ean), f.apply(listOf(air, ean)))
        assertEquals(CylinderFilter(), f.normalized(listOf(air)))  // nitrox tank deleted: choice dropped
    }

    @Test
    fun aBareVolumeAbove50LitresIsNoSpec() {
        assertTrue(CylinderSpecParser.matches("60L").isEmpty())
        assertEquals(50.0, CylinderSpecParser.matches("50L").single().spec.waterVolume, 0.0)
    }
}
