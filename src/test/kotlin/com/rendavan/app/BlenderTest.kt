package com.rendavan.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.rendavan.divekit.BlendAlternative
import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.BlendSolution
import com.rendavan.divekit.BlendSolver
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.Gas
import com.rendavan.divekit.GasModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Solve a fill and blender settings; recipes, favourites, gas info and top-up. */
class BlenderTest : AppTest() {
    // Taps through the semantics action: a focused number field makes touch injection fail here.
    private fun tap(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    private fun tap(key: String, exact: Boolean = false) = tap(rule.onAllNodesWithText(loc(key), substring = !exact)[0])
    private fun type(node: SemanticsNodeInteraction, v: String) { runCatching { node.performScrollTo() }; node.performTextReplacement(v); rule.waitForIdle() }
    private fun field(i: Int, v: String) = type(rule.onAllNodes(hasSetTextAction())[i], v)
    private fun shows(key: String) = rule.waitUntil(5_000) { runCatching { text(key).assertIsDisplayed() }.isSuccess }
    private fun solved() { rule.waitUntil(15_000) { app.blender.state()?.searching == false }; rule.waitForIdle() }
    // The header's icon buttons in order: recipes, top-up, settings.
    private fun header(i: Int) = tap(rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[i])
    private fun back() { rule.activity.onBackPressedDispatcher.onBackPressed(); rule.waitForIdle() }

    @Test
    fun fillIsSolvedOrExplainedWithAnAlternative() {
        acceptDisclaimer()
        click("混气")
        tap("选择气瓶")
        tap(rule.onNodeWithText("11.1 L ·", substring = true))
        // Current 21/35 at 50 bar, target 18/45 at 200 bar.
        listOf("21", "35", "50", "18", "45", "200").forEachIndexed { i, v -> field(i, v) }
        solved()
        shows(locf("先放气到 %@ · %d 步", "47 bar", 3))
        // Settings: leaving by back and discarding puts MOD ppO₂ back; draining off is kept with Done.
        tap(rule.onNodeWithContentDescription(loc("设置")))
        type(rule.onNodeWithTag("MOD ppO₂"), "1.2")
        back()
        tap("放弃", exact = true)
        assertEquals(1.4, app.blender.settings.modPPO2, 0.0)
        tap(rule.onNodeWithContentDescription(loc("设置")))
        tap(rule.onNodeWithTag(loc("允许放气")))
        tap("完成", exact = true)
        solved()
        // Without draining the O₂ bank can't equalise high enough: the reason and the drain option.
        tap("压差不够 · 无 Booster")
        shows(locf("第 %d 步%@需要充到 %@，%@最高 %@，均压后只能到 %@。", 2, loc("加氧"), "134 bar", supplyTitle("O₂ 储气瓶"), "110 bar", "123 bar"))
        shows(locf("允许放气：先放到 %@", "47 bar"))
        screenshot("blender-reason")
        tap("用这个方案")
        solved()
        assertTrue(BlenderStore(rule.activity, app.settings).problem.allowDrain)
        // The steps computed by divekit: drain, O₂, helium, then air from the compressor to 200 bar.
        shows(loc("最终气体"))
        rule.onAllNodesWithText("200.0")[0].assertIsDisplayed()
        screenshot("blender-steps")
        // Starting the fill records the target among the recent mixes on the main screen.
        tap("开始 · 确认起始")
        tap(locf("确认 · 开始第 %d 步", 0))
        back()
        tap("退出", exact = true)
        shows("混气")
        rule.onAllNodesWithText("18/45")[0].assertIsDisplayed()
        screenshot("blender-recent")
    }

    @Test
    fun recipesFavouritesGasInfoAndTopUp() {
        acceptDisclaimer()
        click("混气")
        header(0)
        tap(rule.onNodeWithContentDescription(loc("新配方")))
        type(rule.onNodeWithTag(loc("名称（可选）")), "Deep")
        type(rule.onNodeWithTag("O₂ %"), "15")
        type(rule.onNodeWithTag("He %"), "55")
        tap("保存", exact = true)
        // Gas info of the new recipe: its MOD at ppO₂ 1.40.
        tap("Deep")
        shows(locf("MOD（ppO₂ %@）", "1.40"))
        rule.onNodeWithText("83 m").assertIsDisplayed()
        screenshot("blender-gasinfo")
        back()
        // Star it, then pick it from the favourites sheet as the target.
        tap(rule.onAllNodesWithContentDescription(loc("收藏"))[app.blender.allRecipes.indexOfFirst { it.name == "Deep" }])
        back()
        tap("收藏（列表）")
        tap("Deep")
        shows("TX 15/55")
        assertTrue(BlenderStore(rule.activity, app.settings).let { s -> s.userRecipes.any { s.isStarred(it) && it.name == "Deep" } })
        // Top-up: EAN32 at 100 bar topped with EAN36 to 200 bar.
        header(1)
        listOf("32", "0", "100", "36", "0").forEachIndexed { i, v -> field(i, v) }
        // A final pressure below the current one can't be computed.
        type(rule.onNodeWithTag(loc("补到")), "80")
        shows("无法计算")
        type(rule.onNodeWithTag(loc("补到")), "200")
        shows("34.0 % / 0.0 %")
        shows("+100 bar")
        screenshot("blender-topup")
        back()
        // The top-up gas is remembered in the strip.
        header(1)
        rule.onAllNodesWithText("EAN36")[0].assertIsDisplayed()
    }
}

/** Rules the blender rests on: booster suction, closest gas when only adding can't work, rounding. */
class BlendRulesTest {
    private fun problem(start: Gas, startBar: Double, vararg supplies: BlendSupply) =
        BlendProblem(11.1, start, startBar, Gas.trimix(21.0, 35.0), 200.0, supplies.toList())

    @Test
    fun heliumBankBelowBoosterSuctionIsUnusable() {
        val p = problem(Gas.air, 0.0, BlendSupply(o2 = 0.0, he = 100.0, pressure = 100.0), BlendSupply(o2 = 100.0, pressure = 200.0),
            BlendSupply(o2 = 21.0, pressure = 300.0, kind = BlendSupply.Kind.compressor))
            .apply { booster = true; boosterMinSuction = 120.0 }
        val s = BlendSolver(GasModel.gerg2008, 20.0).solveCore(p)
        assertEquals(BlendSolution.Status.shortage, s.status)
        assertEquals(listOf("HE 储气瓶"), s.shortages.single().unusable)
        assertEquals(120.0, s.shortages.single().suction, 0.0)
    }

    @Test
    fun tooMuchHeliumWithoutDrainOffersClosestGasAndDrain() {
        val p = problem(Gas.trimix(10.0, 70.0), 150.0, BlendSupply(o2 = 100.0, pressure = 200.0),
            BlendSupply(o2 = 21.0, pressure = 300.0, kind = BlendSupply.Kind.compressor)).apply { allowDrain = false }
        val solver = BlendSolver(GasModel.gerg2008, 20.0)
        val s = solver.solveCore(p)
        assertEquals(BlendSolution.Status.cannotDrain, s.status)
        val kinds = solver.alternatives(p, s).map { it.kind::class }
        assertTrue(BlendAlternative.Kind.ClosestGas::class in kinds && BlendAlternative.Kind.AllowDrain::class in kinds)
    }

    @Test
    fun wholeNumberSettingsRoundInputsButKeepCylinders() {
        val cylinder = BlendSupply(o2 = 32.4, pressure = 180.6, kind = BlendSupply.Kind.cylinder, tankID = "t")
        val p = problem(Gas.trimix(18.4, 45.0), 50.0, BlendSupply(o2 = 99.6, pressure = 110.4), cylinder)
            .apply { targetPressure = 200.6 }
        val r = BlenderSettings().roundingInputs(p)
        assertEquals(0.18, r.startGas.o2, 1e-9)
        assertEquals(201.0, r.targetPressure, 0.0)
        assertEquals(listOf(100.0, 110.0), r.supplies[0].let { listOf(it.o2, it.pressure) })
        assertEquals(cylinder, r.supplies[1])
    }
}
