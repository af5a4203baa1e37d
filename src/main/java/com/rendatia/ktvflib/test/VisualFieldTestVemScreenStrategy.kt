/*
 * Builds a screening test on top of the Zest strategy and turns its per-point state into a test
 * result. fromTestConfig reads tuning values from the config extras, each with a default. It uses
 * them to build termination criteria, per-point states and the summary method. The termination
 * rule stops a point once its threshold distribution puts enough mass above a high cutoff or below
 * a low cutoff, or once its spread drops under a cutoff that depends on the trial count. The
 * result getter then reads the summaries and recorded trials from the base strategy to produce
 * output estimates, display strings and reliability counts.
 */
package com.rendatia.ktvflib.test

import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.core.config.VisualFieldTestPointResultSummary
import com.rendatia.ktvflib.core.config.VisualFieldTestResult
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData
import com.rendatia.ktvflib.test.adapter.VisualFieldTestAdapter
import com.rendatia.ktvflib.test.stats.ramp
import com.rendatia.ktvflib.test.strategy.VisualFieldTestGrowthPattern
import com.rendatia.ktvflib.test.strategy.VisualFieldTestPointState
import com.rendatia.ktvflib.test.strategy.VisualFieldTestPointTerminationCriteria
import com.rendatia.ktvflib.test.strategy.VisualFieldTestReliabilityStrategy
import com.rendatia.ktvflib.test.strategy.VisualFieldTestStrategy
import com.rendatia.ktvflib.test.strategy.VisualFieldTestZestStrategy

import kotlin.math.max
import kotlin.math.min

/**
 * The fixation-loss, false-negative and false-positive interval counts and the fixation detect
 * count are fixed here, so they cannot be set through the config.
 */
class VisualFieldTestVemScreenStrategy(
    pointData: List<VisualFieldTestStrategy.PointData>,
    testAdapter: VisualFieldTestAdapter,
    terminationCriteria: VisualFieldTestPointTerminationCriteria,
    getPointSummaryFromPointData: (VisualFieldTestStrategy.PointData, Boolean) -> VisualFieldTestStrategy.PointSummary,
    growthPattern: VisualFieldTestGrowthPattern
) : VisualFieldTestZestStrategy(
    pointData = pointData,
    testAdapter = testAdapter,
    flTrialIntervalCounts = 20,
    fnTrialIntervalCounts = 20,
    fpTrialIntervalCounts = 20,
    flDetectIntervalCounts = 4,
    terminationCriteria = terminationCriteria,
    getPointSummaryFromPointData = getPointSummaryFromPointData,
    growthPattern = growthPattern
) {

    companion object {
        /**
         * Every tuning value is looked up in config.extras with a default, so an empty extras map
         * still builds a complete strategy.
         */
        fun fromTestConfig(
            config: VisualFieldTestConfig,
            testAdapter: VisualFieldTestAdapter
        ): VisualFieldTestVemScreenStrategy {
            val extras = config.extras as Map<String, Double>
            val highDbCutoffProb = extras.getOrDefault("highDbCutoffProb", 0.7)
            // With the defaults, a point stops once at least 70% of its mass is at or above the
            // high cutoff, or at least 80% is at or below the low cutoff.
            val lowDbCutoffProb = extras.getOrDefault("lowDbCutoffProb", 0.8)
            val terminationCriteria = object : VisualFieldTestPointTerminationCriteria {

                override fun isTerminated(data: VisualFieldTestStrategy.PointData): VisualFieldTestPointTerminationCriteria.TerminationReport {
                    val state = data.state
                    if (state.trials.isEmpty()) {
                        // A point is never terminated before its first response, however confident
                        // its prior is.
                        return VisualFieldTestPointTerminationCriteria.TerminationReport(false, "Has not reached 1 trials.")
                    }
                    // Probability that the threshold is at or above the high cutoff
                    val probGtHigh = state.q.getRightTailGreaterEqual(data.config.highDbCutoff - 0.01)
                    // The high tail is checked first, so it decides the report when both tails
                    // pass. The 0.01 dB nudge makes the tail start just below the cutoff; with
                    // highDbCutoff 30 it starts at 29.99.
                    if (probGtHigh >= highDbCutoffProb) {
                        return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "P(T>=${data.config.highDbCutoff}) = $probGtHigh reached $highDbCutoffProb threshold.")
                    }
                    // Mirrors the high-tail check: for lowDbCutoff 15, the left tail ends at
                    // 15.01.
                    val probLtLow = state.q.getLeftTailLessEqual(data.config.lowDbCutoff + 0.01)
                    if (probLtLow >= lowDbCutoffProb) {
                        return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "P(T<=${data.config.lowDbCutoff}) = $probLtLow reached $lowDbCutoffProb threshold.")
                    }

                    // A shifted state uses the fast cutoffs. Their offset defaults to 0.5 dB
                    // rather than 0.0, so at the same spread it stops sooner.
                    if (!state.shifted) {
                        val stdevCutoff = adaptiveStdevCutoff(state.trials.size)
                        if (state.q.stdev < stdevCutoff) {
                            return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "stdev = ${state.q.stdev} reached standard threshold.")
                        }
                    } else {
                        val stdevCutoff = adaptiveStdevCutoffFast(state.trials.size)
                        if (state.q.stdev < stdevCutoff) {
                            return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "stdev = ${state.q.stdev} reached fast threshold.")
                        }
                    }

                    return VisualFieldTestPointTerminationCriteria.TerminationReport(
                        false, "stdev = ${state.q.stdev}; P(T>=${data.config.highDbCutoff}) = $probGtHigh; P(T<=${data.config.lowDbCutoff}) = $probLtLow"
                    )
                }

                // The allowed spread widens as trials accumulate: up to 3 trials 1.5, 4–5 trials
                // 2.0, 6–7 trials 2.5, 8 or more 3.5, plus the standard offset. A stdev of 2.4
                // ends a point after 6 trials but not after 3.
                private fun adaptiveStdevCutoff(numTrials: Int): Double {
                    return if (numTrials <= 3) {
                        1.5 + extras.getOrDefault("standardTerminationDbOffset", 0.0)
                    } else if (numTrials <= 5) {
                        2.0 + extras.getOrDefault("standardTerminationDbOffset", 0.0)
                    } else if (numTrials <= 7) {
                        2.5 + extras.getOrDefault("standardTerminationDbOffset", 0.0)
                    } else {
                        3.5 + extras.getOrDefault("standardTerminationDbOffset", 0.0)
                    }
                }

                // Same steps as the standard cutoff with the fast offset added. With the default,
                // 4 trials allow a stdev below 2.5.
                private fun adaptiveStdevCutoffFast(numTrials: Int): Double {
                    return if (numTrials <= 3) {
                        1.5 + extras.getOrDefault("fastTerminationDbOffset", 0.5)
                    } else if (numTrials <= 5) {
                        2.0 + extras.getOrDefault("fastTerminationDbOffset", 0.5)
                    } else if (numTrials <= 7) {
                        2.5 + extras.getOrDefault("fastTerminationDbOffset", 0.5)
                    } else {
                        3.5 + extras.getOrDefault("fastTerminationDbOffset", 0.5)
                    }
                }
            }
            // Non-zero doubles act as true here. By default the estimate does not use the mode,
            // and the prior is included.
            val summaryFromPointData = VisualFieldTestZestStrategy.getZestSummaryMethod(
                terminationCriteria,
                (extras.getOrDefault("useModeAsEstimate", 0.0) != 0.0),
                (extras.getOrDefault("includePriorInEstimate", 1.0) != 0.0)
            )

            // Each configured test point gets its own state built with the ramp function. The
            // normal and abnormal prior coefficients are complements, so they always sum to 1.
            return VisualFieldTestVemScreenStrategy(
                pointData = config.testPoints.map { pointConfig ->
                    VisualFieldTestStrategy.PointData(
                        config = pointConfig,
                        state = VisualFieldTestPointState.fromConfig(
                            pointConfig,
                            ::ramp,
                            fosWidth = extras.getOrDefault("fosWidth", 4.0),
                            fosFp = extras.getOrDefault("fosFp", 0.05),
                            fosFn = extras.getOrDefault("fosFn", 0.10),
                            q0NormalCoef = extras.getOrDefault("q0NormalCoef", 0.999),
                            q0AbnormalCoef = 1.0 - extras.getOrDefault("q0NormalCoef", 0.999),
                        )
                    )
                },
                testAdapter = testAdapter,
                terminationCriteria = terminationCriteria,
                getPointSummaryFromPointData = summaryFromPointData,
                growthPattern = VisualFieldTestSorsGrowthPattern(VisualFieldTestPattern.P24D2, summaryFromPointData)
            )
        }
    }

    /**
     * This getter recomputes everything from the current summaries and trials on every access.
     */
    override val visualFieldTestResult: VisualFieldTestResult get() {
        val pointSummaries = getVisualFieldPointSummaries().map { summary ->
            val trialsSeen = summary.data.state.trials.map { it.seen }
            // The output estimate and string depend only on the pattern of seen flags, not on how
            // many trials there were.
            VisualFieldTestPointResultSummary(
                config = summary.data.config,
                terminated = summary.terminated,
                nextTrialThreshold = summary.nextTrialThreshold,
                currentThresholdEstimate = summary.currentThresholdEstimate,
                outputThresholdEstimate = if (trialsSeen.isEmpty()) {
                    // With no trials, the output estimate falls back to the pretest estimate and
                    // the string is "?".
                    summary.data.config.pretestInitialEstimate
                } else if (trialsSeen.all { it }) {
                    // When every stimulus was seen, the estimate keeps the pretest value. The
                    // string is a lower bound from the larger of the current estimate and the
                    // brightest-dB trial: trials at 28 and 32 with estimate 30 give ">32".
                    summary.data.config.pretestInitialEstimate
                } else if (trialsSeen.all { !it }) {
                    // When nothing was seen, the estimate is 0.0. The string is an upper bound
                    // from the smaller of the estimate and the lowest trial threshold: trials at
                    // 10 and 14 with estimate 12 give "<10".
                    0.0
                } else {
                    summary.currentThresholdEstimate
                },
                outputThresholdString = if (trialsSeen.isEmpty()) {
                    "?"
                } else if (trialsSeen.all { it }) {
                    ">%.0f".format(max(summary.currentThresholdEstimate, summary.data.state.trials.maxOf { it.threshold }))
                } else if (trialsSeen.all { !it }) {
                    "<%.0f".format(min(summary.currentThresholdEstimate, summary.data.state.trials.minOf { it.threshold }))
                } else {
                    "%.0f".format(summary.currentThresholdEstimate)
                },
                enabled = summary.enabled,
                extras = summary.extras + mapOf(
                    "shifted" to summary.data.state.shifted,
                    "shift" to summary.data.state.q0NormalShift
                )
            )
        }
        // Reliability counts come from all recorded trials of each check type. False positives and
        // fixation losses count seen responses, while false negatives count misses.
        val fpTrials = trials.filter { it.trialType == VisualFieldTestTrial.Type.FALSE_POSITIVE_CHECK }
        val fpCount = VisualFieldTestReliabilityStrategy.SeenCounter(fpTrials.map { fpCheck -> fpCheck.seen }.toList())
        val fnTrials = trials.filter { it.trialType == VisualFieldTestTrial.Type.FALSE_NEGATIVE_CHECK }
        val fnCount = VisualFieldTestReliabilityStrategy.SeenCounter(fnTrials.map { fnCheck -> fnCheck.seen }.toList())
        val flTrials = trials.filter { it.trialType == VisualFieldTestTrial.Type.FIXATION_LOSS_CHECK }
        val flCount = VisualFieldTestReliabilityStrategy.SeenCounter(flTrials.map { flCheck -> flCheck.seen }.toList())
        // Points that are not marked as output never hold up termination. With no output points,
        // the test reports as done.
        val outputPointsDone = pointSummaries.all { it.terminated || !it.config.isOutput }
        // The thresholds list uses currentThresholdEstimate, not the adjusted output estimate
        // above, and keeps only output points in summary order.
        return VisualFieldTestResult(
            isTerminated = outputPointsDone,
            fixationLossCatch = flCount.numSeen,
            fixationLossTotal = flCount.numPresent,
            falsePositiveCatch = fpCount.numSeen,
            falsePositiveTotal = fpCount.numPresent,
            falseNegativeCatch = fnCount.numNotSeen,
            falseNegativeTotal = fnCount.numPresent,
            thresholds = pointSummaries.filter { it.config.isOutput }.map { it.currentThresholdEstimate },
            pointSummaries = pointSummaries,
            trials = trials
        )
    }

    /**
     * Trial result data passes through unchanged.
     */
    override fun modifyTrialResultData(trial: VisualFieldTestTrialResultData): VisualFieldTestTrialResultData {
        return trial
    }
}
