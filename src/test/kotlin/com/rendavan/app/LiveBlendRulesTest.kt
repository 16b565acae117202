/*
 * Drives a `LiveBlendSession` directly, with every timestamp passed in, so the tests never depend
 * on the real clock. `session()` solves the example problem from an empty air cylinder and builds
 * a fresh session with an empty `ThermalCalibration`. Because calibration starts empty, a count of
 * 1 after one aligned step shows what that step taught it. The last test builds a plan by hand to
 * check how cascade steps are grouped into cards.
 */
package com.rendavan.app

import com.rendavan.divekit.BlendPlan
import com.rendavan.divekit.BlendPlanStep
import com.rendavan.divekit.CoolingMode
import com.rendavan.divekit.Gas
import com.rendavan.divekit.GasModel
import com.rendavan.divekit.Tank
import com.rendavan.divekit.ThermalCalibration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the live blend session, driven with explicit times. */
class LiveBlendRulesTest {
    /**
     * Base instant in milliseconds; each call offsets from it.
     */
    private val t0 = 1_000_000_000L
    /**
     * One minute in milliseconds, so 240 * min is four hours.
     */
    private val min = 60_000L

    /** Air from empty to 21/35 at 220 bar: O₂, then He, then air from the compressor. */
    private fun session(): LiveBlendSession {
        // An empty start makes the plan begin with the O₂ decant that the second test relies on.
        val problem = BlenderStore.example.apply { startGas = Gas.air; startPressure = 0.0 }
        // The `!!` fails the test at once if the solver finds no plan.
        val plan = BlenderSettings().solver.plan(problem)!!
        val cylinder = BlendCylinder(Tank(name = "t", o2 = 21.0, waterVolume = 12.0, workingPressure = 232.0))
        return LiveBlendSession(problem, plan, GasModel.gerg2008, 20.0, CoolingMode.air, cylinder.thermal,
            cylinder.calibrationKey(CoolingMode.air), ThermalCalibration(), t0)
    }

    @Test
    fun warmGaugeSettlesAndAnOffsetReplansTheNextStepAndIsLearned() {
        val s = session()
        // The target is read before any fill, so the later comparison is against the unadjusted
        // plan.
        val planned = s.current!!.target
        s.start(t0); s.stop(t0 + 15_000)                      // a fast fill
        val hot = s.cooling(t0 + 15_000)!!
        assertTrue(hot.reading > hot.settled + 1)            // warm gas reads high on the gauge
        // Four hours after the stop, the displayed reading must be within 0.5 bar of the settled
        // value.
        assertEquals(hot.settled, s.cooling(t0 + 240 * min)!!.reading, 0.5)
        s.offset = 2.0                                       // the real gauge reads 2 bar more
        s.aligned(t0 + 3 * min)
        // `next` moves to step 1 and folds the offset into step 0's actual pressure, so that
        // pressure exceeds the plan by about 2 bar.
        s.next(t0 + 3 * min)
        assertTrue(s.steps[0].actual!! > planned + 1.5)
        assertNotNull(s.resolveNote)                         // the He step was re-planned
        assertEquals(1, s.index)
        assertEquals(1, s.calibration.count)
        // The learned spread equals the single 2.0 bar offset recorded by `aligned`.
        assertEquals(2.0, s.calibration.spread!!, 1e-9)
    }

    @Test
    fun bottleTemperatureIsRejectedOnADecantStep() {
        val s = session()
        s.start(t0); s.stop(t0 + min)
        // Step 0 is the O₂ decant, so `measuredShell` returns false and records nothing.
        assertFalse(s.measuredShell(45.0, t0 + 2 * min))   // O₂ decant has no outlet to learn
        assertTrue(s.calibration.outlet.isEmpty())
    }

    @Test
    fun cascadeStepsShareOneCard() {
        // The tenth argument is the cascade index; all other arguments are fixed.
        fun step(gas: Gas, cascade: Int) =
            BlendPlanStep("s", "bank", gas, false, 10.0, 0.0, gas, null, null, cascade, 2, 0.0)
        val plan = BlendPlan(Gas.air, 50.0, 30.0,
            listOf(step(Gas.oxygen, 1), step(Gas.oxygen, 2), step(Gas.trimix(0.0, 100.0), 1)), emptyList(), 0.0)
        // Card 0 has no steps, card 1 holds both oxygen cascade steps, and card 2 holds the helium
        // step.
        assertEquals(listOf(0 to 0, 1 to 2, 2 to 1), BlendCard.cards(plan).map { it.number to it.steps.size })
        // Four live steps come from three plan steps: one for card 0, two for card 1 and one for
        // card 2.
        assertEquals(listOf(0, 1, 1, 2), LiveBlendSession.liveSteps(plan).map { it.card })
    }
}
