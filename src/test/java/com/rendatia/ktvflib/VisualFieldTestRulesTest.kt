/*
 * Tests the visual field library's rules directly, without the app: pattern templates, both
 * termination criteria, the quadrant growth pattern, reliability checks, screening output,
 * probability and psychometric functions, and the retest phase. trial builds a REGULAR right-eye
 * result with fixed display values. pointData folds a list of (seen, threshold) pairs into a
 * VisualFieldTestPointState through copyWithTrial, so each criterion can be judged on a chosen
 * history. Strategy tests run whole simulated tests through SimulatedRun and inspect the trials,
 * summaries and field states left behind.
 */
package com.rendatia.ktvflib

import com.rendatia.ktvflib.core.config.VisualFieldTestPatient
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial.Type
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData
import com.rendatia.ktvflib.test.FILTER_WEIGHTS_P24D2
import com.rendatia.ktvflib.test.VisualFieldTestGraphFieldState
import com.rendatia.ktvflib.test.VisualFieldTestGraphStrategy
import com.rendatia.ktvflib.test.VisualFieldTestQuadrantFieldState
import com.rendatia.ktvflib.test.VisualFieldTestRandomFieldState
import com.rendatia.ktvflib.test.VisualFieldTestStaircasePointState
import com.rendatia.ktvflib.test.VisualFieldTestVemScreenStrategy
import com.rendatia.ktvflib.test.adapter.VisualFieldTestFunctionResponder
import com.rendatia.ktvflib.test.simulation.SimulationInput
import com.rendatia.ktvflib.test.stats.VisualFieldProbabilityMassFunction
import com.rendatia.ktvflib.test.stats.VisualFieldPsychometricFunctionWrapper
import com.rendatia.ktvflib.test.stats.markNumberOfReversals
import com.rendatia.ktvflib.test.stats.ramp
import com.rendatia.ktvflib.test.strategy.VisualFieldTestAdaptiveTerminationCriteria
import com.rendatia.ktvflib.test.strategy.VisualFieldTestErrorRelatedFactorTerminationCriteria
import com.rendatia.ktvflib.test.strategy.VisualFieldTestPointState
import com.rendatia.ktvflib.test.strategy.VisualFieldTestQuadrantGrowthPattern
import com.rendatia.ktvflib.test.strategy.VisualFieldTestStrategy.PointData
import com.rendatia.ktvflib.test.strategy.VisualFieldTestZestStrategy
import com.rendatia.ktvflib.test.strategy.getVisualFieldTestConfigTemplate
import com.rendatia.ktvflib.test.strategy.getVisualFieldTestPointsForStrategy
import com.rendatia.math.dot
import com.rendatia.math.meanVariance
import com.rendatia.math.normalizeProbability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.random.Random

class VisualFieldTestRulesTest {

    private val p24 = VisualFieldTestPattern.P24D2
    private val right = VisualFieldTestSide.RIGHT

    /**
     * Only seen, threshold and position vary between calls. Everything else is fixed, so results
     * can differ only through those values.
     */
    private fun trial(seen: Boolean, threshold: Double, degX: Double = 0.0, degY: Double = 0.0) =
        VisualFieldTestTrialResultData(
            degX, degY, seen, threshold, displayStimulusSize = 3.0, displayARGB = 0,
            displayDurationNanos = 0, responseTimeoutNanos = 0, trialType = Type.REGULAR, side = right,
        )

    private fun pointData(config: VisualFieldTestPointConfig, vararg trials: Pair<Boolean, Double>): PointData {
        // The state is rebuilt for every trial because copyWithTrial returns a new state rather
        // than changing the old one.
        var state = VisualFieldTestPointState.fromConfig(config, ::ramp, 4.0, 0.05, 0.05, 0.8, 0.2)
        trials.forEach { (seen, threshold) -> state = state.copyWithTrial(trial(seen, threshold)) }
        return PointData(config, state)
    }

    /**
     * The one point used by the termination tests. Its histories are built around 30 dB, between
     * the low 0 dB and high 33 dB ends tried below.
     */
    private val point30 = VisualFieldTestPointConfig(0, 3.0, 3.0, 30.0)

    @Test
    fun templates() {
        // Indices run without gaps from 0 to total - 1. Only pattern.numPoints of them are output,
        // and 7 are blind-spot points, in every pattern.
        for ((pattern, total) in listOf(p24 to 59, VisualFieldTestPattern.P10D2 to 75, VisualFieldTestPattern.P30D2 to 81)) {
            // With a null patient, the 65.0 passed here becomes config.patient.ageYears.
            val config = getVisualFieldTestConfigTemplate(65.0, null, pattern, right)
            val points = config.testPoints
            assertEquals((0 until total).toList(), points.map { it.index })
            assertEquals(pattern.numPoints, points.count { it.isOutput })
            assertEquals(7, points.count { it.isBlindspot })
            assertEquals(65.0, config.patient.ageYears, 0.01)
            // A right-eye template lights only the right fixation.
            assertTrue(config.display.fixationRightActive && !config.display.fixationLeftActive)

            // SCREEN: estimates 4 dB lower but at least 20, SD 15, grid blind spots not output.
            val screen = getVisualFieldTestConfigTemplate(65.0, null, pattern, right, "screen").testPoints
            screen.zip(points).forEach { (s, p) ->
                assertEquals(max(20.0, p.pretestInitialEstimate - 4), s.pretestInitialEstimate, 1e-9)
                assertEquals(15.0, s.pretestStandardDeviation, 0.0)
                // Blind spots stay in the SCREEN points but are never output there.
                assertEquals(p.isOutput && !p.isBlindspot, s.isOutput)
            }

            // The left eye mirrors x and keeps everything else.
            val left = getVisualFieldTestConfigTemplate(65.0, null, pattern, VisualFieldTestSide.LEFT).testPoints
            left.zip(points).forEach { (l, r) ->
                assertEquals(-r.degX, l.degX, 0.0)
                // Copying the right-eye point with the mirrored degX and side LEFT must equal the
                // left-eye point, so no other field may differ.
                assertEquals(r.copy(degX = l.degX, side = VisualFieldTestSide.LEFT), l)
            }
        }
        // A given patient's age overrides ageYears; estimates are intercept + slope * age.
        val patient = VisualFieldTestPatient(dobMillis = VisualFieldTestPatient.yearsToDobMillis(65.0, System.currentTimeMillis()))
        // The patient's date of birth is 65 years before now, so the age used is 65, not the 30.0
        // passed in.
        val id22 = getVisualFieldTestConfigTemplate(30.0, patient, p24, right).testPoints[22]
        // The tolerance allows for the date conversion. Using age 30 instead would shift the
        // estimate by 0.059697527 * 35, about 2.09, and fail.
        assertEquals(35.768661454 - 0.059697527 * 65, id22.pretestInitialEstimate, 1e-3)
    }

    @Test
    fun adaptiveTerminationCriteria() {
        // The same criteria object is applied to every history below. A single trial, even seen at
        // 40 dB, is too few to terminate.
        val criteria = VisualFieldTestAdaptiveTerminationCriteria(2, 1.01, 0.8, 32.99, 0.7, 0.0, 100.0)
        // Below the minimum number of trials nothing terminates.
        assertFalse(criteria.isTerminated(pointData(point30, true to 40.0)).isTerminated)
        // The high tail terminates.
        val high = criteria.isTerminated(pointData(point30, true to 33.0, true to 33.0, true to 33.0))
        // Three seen trials at 33 dB push the estimate to the top, and the message names the right
        // tail, starting with P(T>=.
        assertTrue(high.isTerminated && high.message.startsWith("P(T>="))
        // The low tail terminates.
        assertTrue(criteria.isTerminated(pointData(point30, false to 1.0, false to 1.0, false to 1.0, false to 1.0)).isTerminated)
        // A shifted point is judged by the fast offset.
        val open = pointData(point30, true to 26.0, false to 30.0)
        assertFalse(criteria.isTerminated(open).isTerminated)
        // After copyWithShift(0.0), the same history terminates with the fast message, so being
        // marked shifted is enough to change the rule.
        val shifted = criteria.isTerminated(open.copy(state = open.state.copyWithShift(0.0)))
        assertTrue(shifted.isTerminated && shifted.message.endsWith("fast threshold."))
    }

    @Test
    fun errorRelatedFactorTerminationCriteria() {
        // Only the standard target, fast target and erf threshold vary between these criteria. The
        // other two arguments stay 0 and 1.
        fun erf(standard: Int, fast: Int, threshold: Double) = VisualFieldTestErrorRelatedFactorTerminationCriteria(standard, fast, 0, threshold, 1)
        // Seen at the high cutoff, or missed at the low cutoff, ends the point at once.
        assertTrue(erf(9, 9, -9.0).isTerminated(pointData(point30, true to 33.0)).isTerminated)
        assertTrue(erf(9, 9, -9.0).isTerminated(pointData(point30, false to 0.0)).isTerminated)
        // Two reversals meet the standard target; a shifted point uses the fast target.
        val twoReversals = pointData(point30, true to 26.0, false to 30.0, true to 28.0)
        assertTrue(erf(2, 9, -9.0).isTerminated(twoReversals).isTerminated)
        assertFalse(erf(3, 9, -9.0).isTerminated(twoReversals).isTerminated)
        // Once shifted, the same history is judged by the fast target 2 instead of the standard
        // target 3.
        assertTrue(erf(3, 2, -9.0).isTerminated(twoReversals.copy(state = twoReversals.state.copyWithShift(0.0))).isTerminated)
        // No seen trial yet: not terminated, whatever the erf.
        assertFalse(erf(9, 9, 99.0).isTerminated(pointData(point30, false to 20.0)).isTerminated)
        // Otherwise the erf decides.
        assertTrue(erf(9, 9, 99.0).isTerminated(twoReversals).message.startsWith("erfNormal"))
        // With both targets at 9, the reversals decide nothing. Threshold 99 then terminates with
        // an erfNormal message, -9 does not, and a point with no seen trial stays open even at 99.
        assertFalse(erf(9, 9, -9.0).isTerminated(twoReversals).isTerminated)
    }

    @Test
    fun quadrantGrowthPatternWaitsForParentsThenShiftsChildrenOnce() {
        // The STANDARD points for the right eye on P24D2, before any trial.
        val points = getVisualFieldTestPointsForStrategy(65.0, p24, right, "STANDARD")
        val summaryFn = VisualFieldTestZestStrategy.getZestSummaryMethod(
            VisualFieldTestAdaptiveTerminationCriteria(2, 1.01, 0.8, 32.99, 0.7, 0.0, 0.0), false, true)
        val growth = VisualFieldTestQuadrantGrowthPattern(p24, 5.0, -15.0, summaryFn)
        // adjust summarizes every point, passing whether it is output, and lets the growth pattern
        // enable points and set their shifts.
        fun adjust(data: List<PointData>) = growth.adjustPointSummaries(data.map { summaryFn(it, it.config.isOutput) })

        var data = points.map { pointData(it) }
        val before = adjust(data)
        // With no trials yet, only these six indices are enabled.
        assertEquals(listOf(12, 15, 25, 34, 38, 41), before.filter { it.enabled }.map { it.data.config.index })

        // Parent 12 is missed down to 0 dB (shift clamped to -15); parent 15 is seen up to 33 dB.
        data = data.toMutableList().apply {
            this[12] = pointData(points[12], false to 20.0, false to 10.0, false to 0.0, false to 0.0)
            this[15] = pointData(points[15], true to 30.0, true to 33.0, true to 33.0)
        }
        val after = adjust(data)
        for ((parent, child) in listOf(12 to 13, 15 to 16)) {
            val p = after[parent]
            assertTrue(p.terminated && after[child].enabled)
            // The expected shift is the parent's estimate minus its pretest, clamped to [-15, 5].
            // For example, an estimate of 33 on a pretest of 30 gives +3, and any estimate more
            // than 15 below the pretest gives -15.
            val shift = (p.currentThresholdEstimate - points[parent].pretestInitialEstimate).coerceIn(-15.0, 5.0)
            assertEquals(shift, after[child].data.state.q0NormalShift, 1e-9)
        }
        assertEquals(-15.0, after[13].data.state.q0NormalShift, 0.0)
        // Point 27 stays disabled when only 12 and 15 have terminated.
        assertFalse(after[27].enabled)
        // The shift is applied once.
        assertEquals(after.map { it.data.state.q0NormalShift }, adjust(after.map { it.data }).map { it.data.state.q0NormalShift })
    }

    @Test
    fun reliabilityChecks() {
        // firstFp is the index of the first false-positive trial: 21 for STANDARD and 20 for
        // STANDARD-2.
        for ((name, firstFp) in listOf("STANDARD" to 21, "STANDARD-2" to 20)) {
            // STANDARD runs the Zest strategy and STANDARD-2 the graph strategy, on the same
            // simulated patient.
            val factory = if (name == "STANDARD") VisualFieldTestZestStrategy::fromTestConfig else VisualFieldTestGraphStrategy::fromTestConfig
            val run = SimulatedRun(p24, name, 1, factory)
            run.runToEnd()
            val result = run.strategy.visualFieldTestResult
            val trials = result.trials.withIndex()
            // False positives: every 21st trial, at the origin, 1000 dB, not displayed.
            val fp = trials.filter { it.value.trialType == Type.FALSE_POSITIVE_CHECK }
            assertEquals(firstFp, fp.first().index)
            // Later false positives are exactly 21 trials apart, for example 21, 42 and 63 for
            // STANDARD.
            assertTrue(fp.zipWithNext().all { (a, b) -> b.index - a.index == 21 })
            assertTrue(fp.all { it.value.degX == 0.0 && it.value.degY == 0.0 && it.value.threshold == 1000.0 && it.value.displayDurationNanos == 0L })
            assertEquals(fp.size, result.falsePositiveTotal)
            // False negatives: 8 dB below an estimate above 18, so brighter than 10 dB.
            val fn = trials.filter { it.value.trialType == Type.FALSE_NEGATIVE_CHECK }
            assertTrue(fn.isNotEmpty() && fn.all { it.value.threshold > 10.0 })
            // falseNegativeCatch counts the false-negative checks that were missed.
            assertEquals(fn.count { !it.value.seen }, result.falseNegativeCatch)
            // Fixation losses: each blind spot is first detected with size 3, later checked with size 2.
            val fl = trials.filter { it.value.trialType == Type.FIXATION_LOSS_CHECK || it.value.trialType == Type.BLINDSPOT_DETECT }
            // Grouped by position, each blind spot's first trial is a detection and every later
            // one is a fixation-loss check at size 2.
            fl.groupBy { it.value.degX to it.value.degY }.values.forEach { atSpot ->
                assertEquals(Type.BLINDSPOT_DETECT, atSpot.first().value.trialType)
                assertTrue(atSpot.drop(1).all { it.value.trialType == Type.FIXATION_LOSS_CHECK && it.value.displayStimulusSize == 2.0 })
            }
            // Timeouts: 1.3 s with no seen history; the simulated 0 s responses bring them to 1.0 s.
            assertEquals(1_300_000_000L, result.trials.first().responseTimeoutNanos)
            assertEquals(1_000_000_000L, result.trials.last { it.trialType == Type.REGULAR }.responseTimeoutNanos)
        }
    }

    @Test
    fun vemScreenReportsPretestWhenAllSeenAndZeroWhenNoneSeen() {
        for ((truth, seen) in listOf(40.0 to true, 0.0 to false)) {
            // Each pair gives the same truth to every point: 40 expects all points seen and 0
            // expects none seen.
            val run = SimulatedRun(p24, "SCREEN", 1, VisualFieldTestVemScreenStrategy::fromTestConfig, 0.0) { truth }
            run.runToEnd()
            val outputs = run.strategy.visualFieldTestResult.pointSummaries.filter { it.config.isOutput }
            outputs.forEach {
                // When all are seen, a point reports its pretest with a ">" string. When none are
                // seen, it reports 0 with a "<" string.
                assertEquals(if (seen) it.config.pretestInitialEstimate else 0.0, it.outputThresholdEstimate, 0.0)
                assertTrue(it.outputThresholdString.startsWith(if (seen) ">" else "<"))
            }
        }
    }

    @Test
    fun probabilityMassAndPsychometricFunctions() {
        // This distribution is built around 30. Its mode is 30 while its mean is pulled down to
        // 24.42, with standard deviation 8.99.
        val turpin = VisualFieldProbabilityMassFunction.Turpin2003Builder(30, 0.8, 0.2).build()
        assertEquals(30.0, turpin.mode, 0.0)
        assertEquals(24.42, turpin.mean, 0.01)
        assertEquals(8.99, turpin.stdev, 0.01)
        // With 1.0 and 0.0 as the last two arguments, the mean is 27.89, still below a mode of 30.
        val normal = VisualFieldProbabilityMassFunction.Turpin2003Builder(30, 1.0, 0.0).build()
        assertEquals(27.89, normal.mean, 0.01)
        // Shifting by 2.6 puts the mode at 33, not 32.6, so the mode lands on a whole value.
        assertEquals(33.0, normal.shift(2.6).mode, 0.0)
        // All of the mass lies at or below 40, so the left tail there is 1.
        assertEquals(1.0, turpin.getLeftTailLessEqual(40.0), 1e-9)

        // Five equal masses of 0.2 on 0, 1, 2, 3 and 4 give a median of 2 and a tail of 0.4 at 3
        // or above.
        val flat = VisualFieldProbabilityMassFunction(0.0, 4.0, List(5) { 0.2 })
        assertEquals(2.0, flat.percentile(50.0), 1e-9)
        assertEquals(0.4, flat.getRightTailGreaterEqual(3.0), 1e-9)
        val product = flat * VisualFieldProbabilityMassFunction(0.0, 4.0, listOf(0.0, 0.0, 0.0, 1.0, 3.0))
        // The product is normalized. 0.2 * 1 and 0.2 * 3 become 0.25 and 0.75 after dividing by
        // their sum, 0.8.
        assertEquals(listOf(0.0, 0.0, 0.0, 0.25, 0.75), product.p.map { (it * 1e9).roundToInt() / 1e9 })

        // The probability of seeing falls from 0.95 at 4 dB under the threshold, to 0.50 at the
        // threshold, to 0.05 at 4 dB over it, bounded by the 0.05 rates. Not seen at 26 is 1 -
        // 0.95.
        val psi = VisualFieldPsychometricFunctionWrapper({ x -> ramp(-x / 4.0) }, 0.05, 0.05)
        assertEquals(0.95, psi.p(true, 26.0, 30.0), 1e-9)
        assertEquals(0.50, psi.p(true, 30.0, 30.0), 1e-9)
        assertEquals(0.05, psi.p(true, 34.0, 30.0), 1e-9)
        assertEquals(0.05, psi.p(false, 26.0, 30.0), 1e-9)

        // Each element counts the answer changes so far: true, then false (1), false (1), true
        // (2).
        assertEquals(listOf(0, 1, 1, 2), markNumberOfReversals(listOf(true, false, false, true)))
        // Each row is dotted with the vector: [1 + 2, 3 + 4].
        assertEquals(listOf(3.0, 7.0), listOf(listOf(1.0, 2.0), listOf(3.0, 4.0)) dot listOf(1.0, 1.0))
        // With equal weights, 0 and 2 have mean 1, and each lies 1 away from it, giving variance
        // 1.
        assertEquals(1.0, meanVariance(listOf(0.0, 2.0), listOf(1.0, 1.0)).variance, 1e-9)
        // Each value is divided by the sum: 1 / 4 and 3 / 4.
        assertEquals(listOf(0.25, 0.75), normalizeProbability(listOf(1.0, 3.0)))
    }

    @Test
    fun quadrantChildrenShiftByTheParentsEstimateAfterItsLastTrial() {
        // Only output points are kept, so points[child] and pointVertices use the same indices.
        val points = getVisualFieldTestPointsForStrategy(65.0, p24, right, "STANDARD").filter { it.isOutput }
        val quadrantMap = VisualFieldTestQuadrantFieldState.getQuadrantMap(p24)
        var state: VisualFieldTestGraphFieldState = VisualFieldTestQuadrantFieldState.createModifiedStandardQuadrantFieldState(points, quadrantMap)
        // These four parents' estimates shift the pretests of their children in quadrantMap.
        val parents = listOf(12, 15, 38, 41)
        // Every point sees up to 25 dB, so each parent ends about 5 dB under its pretest.
        while (parents.any { !(state as VisualFieldTestQuadrantFieldState).pointVertices[it].data.isTerminated }) {
            val (request, index) = state.nextTrial
            // nextTrial gives the request and the vertex it belongs to. The result is added at
            // that index, and the returned state replaces the old one.
            state = state.addTrialResult(trial(request.threshold < 25.0, request.threshold, request.degX, request.degY), index)
        }
        val vertices = (state as VisualFieldTestQuadrantFieldState).pointVertices
        parents.forEach { parent ->
            val shift = (vertices[parent].data.estimate - vertices[parent].data.pretest).coerceIn(-15.0, 5.0)
            // The shift lies strictly inside the clamp, so each child's pretest reflects the
            // parent's real difference.
            assertTrue(shift > -15.0 && shift < 5.0)
            // Each child's pretest is its template pretest plus the parent's shift.
            quadrantMap.getValue(parent).forEach { child ->
                assertEquals(points[child].pretestInitialEstimate + shift, vertices[child].data.pretest, 1e-9)
            }
        }
    }

    @Test
    fun quadrantPhaseEndKeepsItsLastTrialAndRetestStartsAtTheFilteredEstimate() {
        val run = SimulatedRun(p24, "STANDARD-2", 1, VisualFieldTestGraphStrategy::fromTestConfig)
        val strategy = run.strategy as VisualFieldTestGraphStrategy
        var retest: VisualFieldTestRandomFieldState? = null
        // The callback runs during the simulation and keeps the first field state that is a
        // VisualFieldTestRandomFieldState.
        run.runToEnd { if (retest == null) retest = strategy.fieldVertex.data as? VisualFieldTestRandomFieldState }
        val vertices = retest!!.pointVertices
        // A retested point starts a staircase linked by a null edge from its quadrant-phase vertex.
        val retested = vertices.indices.filter { vertices[it].prevEdge?.let { e -> e.data == null } == true }
        // For a retested point, the quadrant-phase state is the vertex before that null edge. For
        // every other point, it is the vertex's own data.
        val quadrantEnd = vertices.map { if (it.prevEdge?.data == null && it.prevEdge != null) it.prevEdge!!.prevVertex!!.data else it.data }
        // Every point, including the one tested last, ends the quadrant phase terminated.
        assertTrue(quadrantEnd.all { it.isTerminated })

        val final = quadrantEnd.map { it.estimate }
        // One row of FILTER_WEIGHTS_P24D2 per point gives a weighted filter of the final
        // estimates.
        val filtered = FILTER_WEIGHTS_P24D2 dot final
        // A point qualifies when its estimate is more than 2 dB under, or more than 4 dB over, the
        // filtered value. The 16 largest by absolute difference are retested, so a difference of
        // -3 qualifies and +3 does not.
        val expected = final.indices.map { final[it] - filtered[it] }.withIndex()
            .filter { it.value < -2 || it.value > 4 }.sortedByDescending { abs(it.value) }.take(16).map { it.index }
        // At least one point must qualify, or the comparison below would hold trivially.
        assertTrue(expected.isNotEmpty())
        assertEquals(expected.sorted(), retested)
        retested.forEach {
            val staircase = vertices[it].data as VisualFieldTestStaircasePointState
            // Each retest staircase has no trials yet and presents its first stimulus at the
            // filtered estimate.
            assertEquals(0, staircase.numTrials)
            assertEquals(filtered[it], staircase.nextTrialThreshold, 1e-9)
        }
    }

    @Test
    fun simulatedScreenPatientPairsEachTruthWithItsOutputPoint() {
        val points = getVisualFieldTestPointsForStrategy(65.0, p24, right, "SCREEN")
        val outputs = points.filter { it.isOutput }
        // The truths are 2, 3, 4 and so on, one per output point in order, so each value
        // identifies its point.
        val truth = outputs.indices.map { 2.0 + it }
        val adapter = SimulationInput(0, 23741, truth, emptyList(), p24)
            .getVisualFieldTestSimulationAdapter(points, Random(0), 0.0, 0.0)
        outputs.forEachIndexed { i, p ->
            val responder = adapter.trueThresholdMap[p.degX.roundToInt() to p.degY.roundToInt()] as VisualFieldTestFunctionResponder
            assertEquals(truth[i], responder.trueThreshold, 0.0)
        }
        // A point off the whole-degree grid is answered by its own responder (true threshold 10, so
        // 20 dB is not seen), not by the default field (30).
        val offGrid = SimulationInput(0, 23741, listOf(10.0), emptyList(), p24)
            .getVisualFieldTestSimulationAdapter(listOf(VisualFieldTestPointConfig(0, 2.6, -2.6, 30.0)), Random(0), 0.0, 0.0)
        val request = VisualFieldTestTrialRequestData(2.6, -2.6, 20.0, displayDurationNanos = 0, responseTimeoutNanos = 0, side = right)
        // A stimulus at 20 dB against a true threshold of 10 is not seen, whereas the default
        // field's 30 would have been seen.
        assertFalse(offGrid.displayTrial(offGrid.getPossibleTrial(request)).seen)
    }
}
