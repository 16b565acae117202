/*
 * Unit tests for the dive library with no UI involved. A trimix plan goes through PlanCalculator
 * for stops, gas switch, toxicity and gas use, and GasSelector picks and validates gases.
 * BlendSolver, TopUpCalculator and GasBlender cover filling cylinders. Cylinder and CCR lookups,
 * the update feed and JSON round trips are also checked. The fixtures trimixPlan, supplies and
 * fill are shared, and tests vary them through copy so each one states only what it changes.
 */
package com.rendavan.divekit

import com.rendavan.gasselection.DivePhase
import com.rendavan.gasselection.GasCandidate
import com.rendavan.gasselection.GasChoice
import com.rendavan.gasselection.GasSelector
import com.rendavan.gasselection.GasViolation
import com.rendavan.gasselection.Mix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DivekitTest {
    /**
     * Wraps a Tank in a PlanTank, leaving every other PlanTank field at its default.
     */
    private fun tank(name: String, o2: Double, he: Double, litres: Double, bar: Double) =
        PlanTank(tank = Tank(name = name, o2 = o2, he = he, waterVolume = litres, workingPressure = bar))

    /**
     * 25 min at 40 m and then 10 min at 30 m on 21/35 (24 L, 232 bar), with one EAN50 stage of
     * 11.1 L at 207 bar; the switch and deco assertions below follow from this setup.
     */
    private val trimixPlan = SavedPlan.make(
        levels = listOf(PlanLevel(depth = 40.0, minutes = 25.0), PlanLevel(depth = 30.0, minutes = 10.0)),
        mainTank = tank("D12", 21.0, 35.0, 24.0, 232.0),
        otherTanks = listOf(tank("S80", 50.0, 0.0, 11.1, 207.0)),
    )

    @Test
    fun planComputesDecoWithGasSwitchAndToxicity() {
        val c = PlanCalculator.compute(trimixPlan, DiveProfile(), PlannerSettings())
        val p = c.plan
        // The EAN50 switch is made at 21 m, its MOD at ppO2 1.6, and all stops are on a 3 m grid.
        assertEquals(21.0, p.stops.first().depth, 1e-9)
        assertEquals("EAN50", p.stops.first().gas.toString())
        assertTrue(p.stops.all { it.depth % 3.0 == 0.0 } && p.stops.last().depth == 3.0)
        assertEquals(p.runtime, p.rows.last().runtime, 1e-6)
        // The levels add up to 25 + 10 = 35 min, so the runtime must exceed bottom time plus
        // ascent, with 1 min of slack.
        assertTrue(p.timeToSurface > 20 && p.runtime > 35 + p.timeToSurface - 1)
        assertTrue(p.cns in 5.0..60.0 && p.otu > 20)
        assertEquals(GFPair(0.30, 0.70), c.gf)
        // Only the single EAN50 switch yields a mark, so the list holds just its depth.
        val marks = GasSwitchRows.marks(p.rows)
        assertEquals(listOf(21.0), marks.map { it.depth })
        // Both tanks hold enough gas, so no warning is raised.
        assertTrue(c.tankUsage.all { it.needed < it.available } && c.warnings.isEmpty())
    }

    @Test
    fun tooSmallTankRunsOutOfGas() {
        // 5.7 L at 207 bar holds about 1180 L, with no stage to share the ascent, so at least one
        // AllGasUsed warning must appear.
        val plan = trimixPlan.copy(mainTank = tank("AL40", 21.0, 35.0, 5.7, 207.0), otherTanks = emptyList())
        val w = PlanCalculator.compute(plan, DiveProfile(), PlannerSettings()).warnings
        assertTrue(w.any { it is PlanWarning.AllGasUsed })
    }

    @Test
    fun planWithoutBottomGasIsRejected() {
        // A missing bottom tank is reported as PlannerError.NoLevels. runCatching turns the throw
        // into a value the test can check.
        val plan = trimixPlan.copy(mainTank = null)
        assertTrue(runCatching { PlanCalculator.compute(plan, DiveProfile(), PlannerSettings()) }
            .exceptionOrNull() is PlannerError.NoLevels)
    }

    @Test
    fun gasSelectionPicksRicherGasAndChecksSwitchDepth() {
        val bottom = Mix(0.21, 0.35)
        val cands = listOf(GasCandidate(bottom), GasCandidate(Mix(0.5), 1.6))
        // At 21 m EAN50 gives 0.5 × 3.1 = 1.55 bar, within 1.6, so it wins for more oxygen. At 30
        // m it gives 0.5 × 4.0 = 2.0 bar, so there is no switch.
        assertEquals(GasChoice.Reason.moreOxygen, GasSelector.best(21.0, DivePhase.ascent, bottom, cands).reason)
        assertFalse(GasSelector.best(30.0, DivePhase.ascent, bottom, cands).switched)
        assertTrue(GasSelector.checkOverride(Mix(0.5), 21.0, false, bottom, maxDepth = 40.0, maxPPO2 = 1.6).isValid)
        val deep = GasSelector.checkOverride(Mix(0.5), 30.0, false, bottom, maxDepth = 40.0, maxPPO2 = 1.6)
        assertTrue((deep.errors.single() as GasSelector.OverrideIssue.Limit).violation is GasViolation.PpO2High)
        // 20 m is within the MOD but not a multiple of 3, so the only error is NotStopDepth.
        val offGrid = GasSelector.checkOverride(Mix(0.5), 20.0, false, bottom, maxDepth = 40.0, maxPPO2 = 1.6)
        assertTrue(offGrid.errors.single() is GasSelector.OverrideIssue.NotStopDepth)
        // 17.5 and 44.5 both come out rounded up, as 18 and 45.
        assertEquals(Pair(18, 45), Mix(0.175, 0.445).percents)
    }

    private val supplies = listOf(
        BlendSupply(o2 = 100.0, pressure = 200.0),
        BlendSupply(o2 = 0.0, he = 100.0, pressure = 200.0),
        BlendSupply(o2 = 21.0, kind = BlendSupply.Kind.compressor, pressure = 300.0),
    )
    /**
     * Raises 50 bar of 21/35 to 200 bar of 18/45, so helium rises from 17.5 bar to 90 bar of
     * partial pressure.
     */
    private val fill = BlendProblem(
        startGas = Gas.trimix(21.0, 35.0), startPressure = 50.0,
        targetGas = Gas.trimix(18.0, 45.0), targetPressure = 200.0, supplies = supplies,
    )

    @Test
    fun blendSolvesTrimixFill() {
        val s = BlendSolver().solve(fill)
        assertEquals(BlendSolution.Status.ready, s.status)
        val steps = s.plan!!.steps
        assertEquals(200.0, steps.last().pressureAfter, 0.5)
        assertEquals(18.0, steps.last().mixAfter.o2 * 100, 0.5)
        assertEquals(45.0, steps.last().mixAfter.he * 100, 0.5)
        assertTrue(steps.first().gas.he > 0.99)
    }

    @Test
    fun blendReportsHeliumShortageWithAlternatives() {
        // The target needs 72.5 bar more helium, but the helium bank holds only 20 bar. That gives
        // exactly one shortage, on the helium supply.
        val low = fill.copy(supplies = listOf(supplies[0], supplies[1].copy(pressure = 20.0), supplies[2]))
        val s = BlendSolver().solve(low)
        assertEquals(BlendSolution.Status.shortage, s.status)
        assertTrue(s.shortages.single().gas.he > 0.99)
        assertTrue(s.alternatives.isNotEmpty())
    }

    @Test
    fun topUpMixesByPressure() {
        // 100 bar of EAN32 topped with 100 bar of air averages (32 + 21) / 2 = 26.5 % O2, which is
        // shown as EAN27.
        val r = TopUpCalculator.compute(Gas.nitrox(32.0), 100.0, Gas.air, 200.0)!!
        assertEquals(100.0, r.added, 1e-9)
        assertEquals("EAN27", r.mix.toString())
        assertEquals(42.5, r.mod, 0.1)
        // The target pressure equals the current 100 bar, so nothing can be added and the result
        // is null.
        assertNull(TopUpCalculator.compute(Gas.nitrox(32.0), 100.0, Gas.air, 100.0))
    }

    @Test
    fun realGasAmountThroughGergStandInAndPengRobinson() {
        val gerg = GasBlender(GasModel.gerg2008, 20.0).amount(Gas.air, 200.0)
        val pr = GasBlender(GasModel.pengRobinson, 20.0).amount(Gas.air, 200.0)
        assertEquals(8.18, gerg, 0.05)
        assertEquals(pr, gerg, 0.01)
        // Helium is less compressible than air: fewer moles at the same gauge pressure.
        assertTrue(GasBlender(GasModel.gerg2008, 20.0).amount(Gas.helium, 200.0) < gerg)
        assertEquals(200.0, GasBlender(GasModel.ideal, 20.0).amount(Gas.air, 200.0), 1e-9)
    }

    @Test
    fun cylinderSpecsMatchByLitresDoublesAndCubicFeet() {
        val twelve = CylinderSpecParser.matches("12")
        assertTrue(twelve.isNotEmpty() && twelve.all { it.spec.waterVolume == 12.0 && !it.doubles })
        assertTrue(CylinderSpecParser.matches("D12").all { it.doubles })
        val hp = CylinderSpecParser.matches("HP100").single().spec
        assertEquals(237.0, hp.workingPressure, 1e-9)
        assertEquals("7.5 L", CylinderSpecParser.matches("7.5").single().spec.displayName)
        assertTrue(CylinderSpecParser.matches("no such tank").isEmpty())
    }

    @Test
    fun ccrCatalogMatchesModelNames() {
        // The relative path resolves against the working directory, so this test needs the module
        // root as its working directory.
        val cat = CCRCatalog.decode(java.io.File("src/main/assets/ccr-master.json").readText())
        assertEquals(Pair("poseidon", "poseidon-se7en"), cat.match("Poseidon Se7en"))
        assertEquals("jj", cat.match("JJ-CCR")?.first)
        assertNull(cat.match(" - "))
    }

    @Test
    fun updateFeedParseCompareAndPrompt() {
        // The unknown top-level key x is ignored. notes("de") has no German entry and returns the
        // en text.
        val feed = UpdateCheck.parse("""{"android":{"version":"2.1.0","url":"u","notes":{"en":"New"}},"x":1}""")!!
        assertEquals("New", feed.android!!.notes("de"))
        assertNull(UpdateCheck.parse("not json"))
        assertTrue(UpdateCheck.compare("1.10", "1.9") > 0)
        // The beta suffix and the v prefix are dropped, and the missing third part counts as zero,
        // so the two compare equal.
        assertEquals(0, UpdateCheck.compare("2.0.0-beta", "v2.0"))
        assertTrue(UpdateCheck.shouldPrompt("2.0.7", "2.1.0", null))
        assertFalse(UpdateCheck.shouldPrompt("2.0.7", "2.1.0", "v2.1"))
        assertFalse(UpdateCheck.shouldPrompt("2.0.7", "2.0.7", null))
    }

    @Test
    fun savedPlanAndBlendProblemRoundTripThroughJson() {
        val text = diveJson.encodeToString(SavedPlanSerializer, trimixPlan)
        assertEquals(trimixPlan, diveJson.decodeFromString(SavedPlanSerializer, text))
        val blend = diveJson.encodeToString(BlendProblemSerializer, fill)
        assertEquals(fill, diveJson.decodeFromString(BlendProblemSerializer, blend))
        // A legacy record without a strategy but with autoOrder=false decodes as a custom order.
        val legacy = blend.replace(Regex(""""strategy":"\w+","""), "").replace(""""autoOrder":null""", """"autoOrder":false""")
        assertEquals(BlendStrategy.custom, diveJson.decodeFromString(BlendProblemSerializer, legacy).strategy)
    }
}
