/*
 * Checks each visual-field strategy end to end against a simulated right eye. SimulatedRun takes
 * the named strategy's own point template and derives true thresholds from it, then wraps them in
 * a seeded simulation adapter and hands config and adapter to a strategy factory. runToEnd then
 * alternates prepareOneTrial and doOneTrial until the strategy stops running.
 * assertRecoversSuperiorDefect compares the reported thresholds with that truth, hemifield by
 * hemifield. The training test drives the loop itself so it can record the instructions in force
 * before every trial.
 */
package com.rendatia.ktvflib

import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestResult
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial
import com.rendatia.ktvflib.test.VisualFieldTestGraphStrategy
import com.rendatia.ktvflib.test.VisualFieldTestTorontoFieldState
import com.rendatia.ktvflib.test.VisualFieldTestTrainStrategy
import com.rendatia.ktvflib.test.VisualFieldTestVemScreenStrategy
import com.rendatia.ktvflib.test.adapter.VisualFieldTestAdapter
import com.rendatia.ktvflib.test.simulation.SimulationInput
import com.rendatia.ktvflib.test.strategy.VisualFieldTestStrategyInterface
import com.rendatia.ktvflib.test.strategy.VisualFieldTestZestStrategy
import com.rendatia.ktvflib.test.strategy.getVisualFieldTestPointsForStrategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

/** A simulated right-eye patient aged 65, by default with a 10 dB superior hemifield defect. */
internal class SimulatedRun(
    val pattern: VisualFieldTestPattern,
    val strategyName: String,
    seed: Int,
    factory: (VisualFieldTestConfig, VisualFieldTestAdapter) -> VisualFieldTestStrategyInterface,
    fos: Double = 0.03,
    // True thresholds, one per output point: 0 at blind spots, 10 above the horizontal meridian,
    // the template's estimate below it.
    truthOf: (VisualFieldTestPointConfig) -> Double = {
        if (it.isBlindspot) 0.0 else if (it.degY > 0) 10.0 else it.pretestInitialEstimate
    },
) {
    val input: SimulationInput
    val strategy: VisualFieldTestStrategyInterface

    init {
        // 65 years as whole days: 65 × 365.25 = 23741.25, truncated to 23741. The age handed on as
        // ageDays / 365.25 is therefore about 64.999 years, not exactly 65.
        val ageDays = (65 * 365.25).toLong()
        val template = getVisualFieldTestPointsForStrategy(ageDays / 365.25, pattern, VisualFieldTestSide.RIGHT, strategyName)
        // One truth value per output point, in the template's order; points that are not output
        // get no entry.
        val truth = template.filter { it.isOutput }.map(truthOf)
        input = SimulationInput(0, ageDays, truth, emptyList(), pattern)
        val points = input.getRightTestPoints(strategyName)
        // Random(seed) makes a run repeatable for a given strategy, and the train test's per-seed
        // expectations rest on that. The same fos value goes into both of the last two arguments.
        val adapter = input.getVisualFieldTestSimulationAdapter(points, Random(seed), fos, fos)
        strategy = factory(input.getVisualFieldTestConfig(points, strategyName), adapter)
    }

    /** Runs prepareOneTrial / doOneTrial until the strategy stops; returns the number of trials. */
    fun runToEnd(onTrial: (Int) -> Unit = {}): Int {
        var n = 0
        // Each pass feeds the trial just prepared straight into doOneTrial. The trial whose result
        // stops the strategy neither calls onTrial nor adds to n.
        while (strategy.doOneTrial(strategy.prepareOneTrial().nextTrial).isRunning) {
            onTrial(n++)
            // check throws IllegalStateException once 3000 trials have left the strategy running,
            // so a strategy that never stops fails the test instead of hanging it.
            check(n < 3000) { "$strategyName did not end" }
        }
        return n
    }
}

class VisualFieldTestStrategiesTest {

    /** Runs the strategy on the simulated patient and checks the field it reports. */
    private fun assertRecoversSuperiorDefect(
        strategyName: String,
        factory: (VisualFieldTestConfig, VisualFieldTestAdapter) -> VisualFieldTestStrategyInterface,
        pattern: VisualFieldTestPattern = VisualFieldTestPattern.P24D2,
    ): VisualFieldTestResult {
        val run = SimulatedRun(pattern, strategyName, 1, factory)
        run.runToEnd()
        val result = run.strategy.visualFieldTestResult
        assertTrue("$strategyName terminated", result.isTerminated)
        val outputs = result.pointSummaries.filter { it.config.isOutput }
        // There must be exactly one threshold per output point, and each output point's own
        // summary must be terminated, not just the test as a whole.
        assertEquals(outputs.size, result.thresholds.size)
        assertTrue(outputs.all { it.terminated })
        // Blind spots are left out because their truth is 0 dB and would pull a mean down. Points
        // with degY of 0 fall into neither hemifield below, although truthOf gave them the
        // template estimate.
        val seeing = outputs.filter { !it.config.isBlindspot }
        val superior = seeing.filter { it.config.degY > 0 }.map { it.outputThresholdEstimate }.average()
        val inferior = seeing.filter { it.config.degY < 0 }.map { it.outputThresholdEstimate }.average()
        val inferiorTemplate = seeing.filter { it.config.degY < 0 }.map { it.config.pretestInitialEstimate }.average()
        // The superior mean must land between 8.5 and 11.5 dB. The inferior mean may differ by 2.5
        // dB from the pretest mean, because below the meridian the simulated truth is the template
        // estimate itself.
        assertEquals("$strategyName superior mean", 10.0, superior, 1.5)
        assertEquals("$strategyName inferior mean", inferiorTemplate, inferior, 2.5)
        return result
    }

    @Test
    fun zestStandard() {
        // STANDARD and FAST share the Zest factory; only the strategy name, passed on to point and
        // config construction, tells them apart.
        assertRecoversSuperiorDefect("STANDARD", VisualFieldTestZestStrategy::fromTestConfig)
    }

    @Test
    fun zestFast() {
        assertRecoversSuperiorDefect("FAST", VisualFieldTestZestStrategy::fromTestConfig)
    }

    @Test
    fun sqOnTenTwo() {
        assertRecoversSuperiorDefect("SQ-STANDARD", VisualFieldTestZestStrategy::fromTestConfig, VisualFieldTestPattern.P10D2)
    }

    @Test
    fun graphStandard2() {
        assertRecoversSuperiorDefect("STANDARD-2", VisualFieldTestGraphStrategy::fromTestConfig)
    }

    @Test
    fun graphFast2OnThirtyTwo() {
        assertRecoversSuperiorDefect("FAST-2", VisualFieldTestGraphStrategy::fromTestConfig, VisualFieldTestPattern.P30D2)
    }

    @Test
    fun vemScreen() {
        val result = assertRecoversSuperiorDefect("SCREEN", VisualFieldTestVemScreenStrategy::fromTestConfig)
        // SCREEN leaves the two grid blind spots out of the output.
        assertEquals(52, result.thresholds.size)
    }

    @Test
    fun torontoScreen() {
        assertRecoversSuperiorDefect("TORONTO-SCREEN", VisualFieldTestTorontoFieldState::fromTestConfig)
    }

    @Test
    fun torontoFaster() {
        val result = assertRecoversSuperiorDefect("TORONTO-FASTER", VisualFieldTestTorontoFieldState::fromTestConfig)
        // FASTER needs a trial at every point before it may stop.
        val regular = result.trials.filter { it.trialType == VisualFieldTestTrial.Type.REGULAR }
        // Every point summary needs at least one REGULAR trial at exactly its degX and degY,
        // compared with exact equality.
        assertTrue(result.pointSummaries.all { s -> regular.any { it.degX == s.config.degX && it.degY == s.config.degY } })
    }

    @Test
    fun train() {
        // Seed 1 passes the first round; seed 2 sees fewer than 7 of the other points and repeats it once.
        for ((seed, expectRepeat) in listOf(1 to false, 2 to true)) {
            val run = SimulatedRun(VisualFieldTestPattern.P24D2, "TRAIN", seed, VisualFieldTestTrainStrategy::fromTestConfig)
            val train = run.strategy as VisualFieldTestTrainStrategy
            val instructions = mutableListOf<List<VisualFieldTestTrainStrategy.Instruction>>()
            while (true) {
                val next = train.prepareOneTrial().nextTrial
                // The copy is taken after prepareOneTrial and before doOneTrial, giving one
                // snapshot per trial, the stopping trial included. toList keeps later changes to
                // the strategy's list out of earlier snapshots.
                instructions += train.instructions.toList()
                if (!train.doOneTrial(next).isRunning) break
            }
            val result = train.visualFieldTestResult
            // Same age as the simulation, so the pretests line up point for point with the
            // thresholds.
            val points = VisualFieldTestTrainStrategy.getTrainingPointData(VisualFieldTestSide.RIGHT, run.input.ageDays / 365.25)
            // The thresholds are the pretests (the patient's age is read back from the clock, hence the delta).
            points.zip(result.thresholds).forEach { (point, threshold) -> assertEquals(point.config.pretestInitialEstimate, threshold, 1e-6) }
            assertEquals(19, result.thresholds.size)
            assertEquals(VisualFieldTestTrainStrategy.Instruction.CLICK_IF_SEE, instructions.first().single())

            // The first round presents the 19 points in order; blind-spot probes as BLINDSPOT_DETECT.
            val firstRound = result.trials.take(19)
            // Only degX and the trial type are compared per position.
            firstRound.zip(points).forEach { (trial, point) ->
                assertEquals(point.config.degX, trial.degX, 0.0)
                assertEquals(if (point.config.isBlindspot) VisualFieldTestTrial.Type.BLINDSPOT_DETECT else VisualFieldTestTrial.Type.REGULAR, trial.trialType)
            }
            // The first 7 points are shown at their cutoff.
            firstRound.take(7).zip(points).filter { !it.second.config.isBlindspot }.forEach { (trial, point) ->
                assertEquals(point.config.highDbCutoff, trial.threshold, 1e-9)
            }
            // Repeat when fewer than 2 blind-spot probes were missed or fewer than 7 other points seen.
            val repeat = firstRound.count { it.trialType == VisualFieldTestTrial.Type.BLINDSPOT_DETECT && !it.seen } < 2 ||
                firstRound.count { it.trialType == VisualFieldTestTrial.Type.REGULAR && it.seen } < 7
            assertEquals(expectRepeat, repeat)
            // A single repeat doubles the count: 2 × 19 = 38 trials.
            assertEquals(if (repeat) 38 else 19, result.trials.size)
            // TRY_AGAIN shows up in some snapshot exactly when a repeat happened.
            assertEquals(repeat, instructions.any { VisualFieldTestTrainStrategy.Instruction.TRY_AGAIN in it })
        }
    }
}
