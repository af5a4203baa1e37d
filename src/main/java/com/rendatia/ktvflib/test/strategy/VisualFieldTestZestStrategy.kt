/*
 * Builds a test strategy that combines per-point threshold estimates with reliability checks, and
 * assembles the overall test result from them. The companion factories read a test config and its
 * numeric extras, create one state per test point, pick a termination criteria and a summary
 * function, and wrap them in a quadrant growth pattern. A summary function turns one point's state
 * into a PointSummary, and the growth pattern may then adjust the whole list.
 * visualFieldTestResult recomputes every summary on each read. It pairs them with catch counts for
 * the false-positive, false-negative and fixation-loss checks taken from the shared trial list.
 */
package com.rendatia.ktvflib.test.strategy

import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestPointResultSummary
import com.rendatia.ktvflib.core.config.VisualFieldTestResult
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial
import com.rendatia.ktvflib.test.adapter.VisualFieldTestAdapter
import com.rendatia.ktvflib.test.stats.ramp
import kotlin.math.abs

/**
 * The constructor is protected, so instances come from the companion factories. The reliability
 * intervals, timing limits and response-time sample size go unchanged to the superclass. The same
 * summary function passed here is also handed to the growth pattern, so both judge points by one
 * rule.
 */
open class VisualFieldTestZestStrategy protected constructor(
    pointData: List<PointData>,
    testAdapter: VisualFieldTestAdapter,
    //how many trials between False Positive checks.
    fpTrialIntervalCounts: Int = 20,
    //how many trials between False Negative checks.
    fnTrialIntervalCounts: Int = 20,
    //how many trials between Fixation Loss checks.
    flTrialIntervalCounts: Int = 20,
    //interval counts used for Fixation Loss detection.
    flDetectIntervalCounts: Int = 4,
    //default amount of time a point should display during one test trial.
    defaultDisplayDurationNanos: Long = 200000000L,
    //default upper limit of time to wait for user to respond during one test trial.
    maxTimeoutNanos: Long = 1300000000L,
    //default lower limit of time to wait for user to respond during one test trial.
    minTimeoutNanos: Long = 1000000000L,
    // The number of previous trial response times used to estimate the next response time.
    responseTimeEstimationSampleSize: Int = 5,
    protected val terminationCriteria: VisualFieldTestPointTerminationCriteria,
    protected val getPointSummaryFromPointData: (pointData: PointData, enabled: Boolean) -> PointSummary,
    protected val growthPattern: VisualFieldTestGrowthPattern
) : VisualFieldTestReliabilityStrategy(pointData, testAdapter, fpTrialIntervalCounts,
    fnTrialIntervalCounts, flTrialIntervalCounts, flDetectIntervalCounts, defaultDisplayDurationNanos,
    maxTimeoutNanos, minTimeoutNanos, responseTimeEstimationSampleSize) {
    /**
     * Each point is summarised with enabled set from its own config.isOutput, and the growth
     * pattern gets the whole list at once. The result therefore reflects the pattern's
     * adjustments, not only the raw per-point summaries.
     */
    override fun getVisualFieldPointSummaries(): List<PointSummary> {
        return growthPattern.adjustPointSummaries(pointData.map { getPointSummaryFromPointData(it, it.config.isOutput) })
    }

    /**
     * A getter with no backing field: every read rebuilds all summaries and counters from the
     * current point states and trials. Two reads with a trial recorded between them can therefore
     * differ.
     */
    override val visualFieldTestResult: VisualFieldTestResult get() {
        val pointSummaries = getVisualFieldPointSummaries()
        // The current estimate is passed twice, filling two slots of the result summary. The text
        // label is built from the point's own trials. With no trials it is "?". If every trial was
        // seen, it is ">" plus the larger of the estimate and the highest trial threshold. If none
        // was seen, it is "<" plus the smaller of the estimate and the lowest threshold. Otherwise
        // it is the estimate alone. Example: trials at 25 and 29 both seen, estimate 27.4, gives
        // ">29".
        val pointResultSummaries = pointSummaries.map { VisualFieldTestPointResultSummary(
                it.data.config,
                it.terminated,
                it.nextTrialThreshold,
                it.currentThresholdEstimate,
                it.currentThresholdEstimate,
                it.data.state.trials.map { t -> t.seen }.let { lastSeenList ->
                if (lastSeenList.isEmpty()) "?"
                else if (lastSeenList.all { seen -> seen }) String.format(">%.0f", maxOf(it.currentThresholdEstimate, it.data.state.trials.maxOf { t -> t.threshold }))
                else if (lastSeenList.none { seen -> seen }) String.format("<%.0f", minOf(it.currentThresholdEstimate, it.data.state.trials.minOf { t -> t.threshold }))
                else String.format("%.0f", it.currentThresholdEstimate)
            },
                it.enabled,
                it.extras
        ) }
        // The three reliability check types are counted separately from the same trial list,
        // keeping only each trial's seen flag.
        val fpCounter = SeenCounter(trials.filter { it.trialType == VisualFieldTestTrial.Type.FALSE_POSITIVE_CHECK }.map { it.seen }.toList())
        val fnCounter = SeenCounter(trials.filter { it.trialType == VisualFieldTestTrial.Type.FALSE_NEGATIVE_CHECK }.map { it.seen }.toList())
        val flCounter = SeenCounter(trials.filter { it.trialType == VisualFieldTestTrial.Type.FIXATION_LOSS_CHECK }.map { it.seen }.toList())
        // The test counts as terminated when no output point is left unterminated; non-output
        // points never hold it open, and an empty point list counts as terminated. A
        // false-positive or fixation-loss catch is a seen check, while a false-negative catch is a
        // not-seen check. Thresholds keep only output points, in summary order.
        return VisualFieldTestResult(
            isTerminated = pointResultSummaries.none { s -> !s.terminated && s.config.isOutput },
            falsePositiveCatch = fpCounter.numSeen,
            falsePositiveTotal = fpCounter.numPresent,
            falseNegativeCatch = fnCounter.numNotSeen,
            falseNegativeTotal = fnCounter.numPresent,
            fixationLossCatch = flCounter.numSeen,
            fixationLossTotal = flCounter.numPresent,
            thresholds = pointResultSummaries.filter { it.config.isOutput }.map { it.currentThresholdEstimate },
            pointSummaries = pointResultSummaries,
            trials = trials
                                     )
    }

    companion object {
        /**
         * The name match ignores case, so "sq-fast" selects the same builder as "SQ-FAST". Any
         * other name throws IllegalArgumentException with the name as given.
         */
        fun fromTestConfig(
            config: VisualFieldTestConfig,
            testAdapter: VisualFieldTestAdapter
                          ) = when (config.strategyName.uppercase()) {
            "STANDARD" -> fromStandardTestConfig(config, testAdapter)
            "FAST" -> fromFastTestConfig(config, testAdapter)
            "SQ-STANDARD" -> fromSqStandardTestConfig(config, testAdapter)
            "SQ-FAST" -> fromSqFastTestConfig(config, testAdapter)
            else -> throw IllegalArgumentException("Invalid strategyName = ${config.strategyName}")
        }

        /**
         * Standard ZEST setup. Every tunable value is read from config.extras by key and falls
         * back to the literal default shown when the key is missing.
         */
        fun fromStandardTestConfig(
            config: VisualFieldTestConfig,
            testAdapter: VisualFieldTestAdapter
                                  ): VisualFieldTestZestStrategy {
            // Unchecked cast: extras are expected to hold only numbers, so flags are encoded as
            // doubles too.
            val extras = config.extras as Map<String, Double>
            // q0AbnormalCoef is always derived as 1 minus q0NormalCoef, so the two weights sum to
            // 1. For example, 0.8 gives 0.2. Giving only the normal key is enough to change both.
            val pointDataList = config.testPoints.map {
                PointData(
                    config = it,
                    state = VisualFieldTestPointState.fromConfig(
                        config = it,
                        fosFun = ::ramp,
                        fosWidth = extras.getOrDefault("fosWidth", 4.0).toDouble(),
                        fosFp = extras.getOrDefault("fosFp", 0.05).toDouble(),
                        fosFn = extras.getOrDefault("fosFn", 0.05).toDouble(),
                        q0NormalCoef = extras.getOrDefault("q0NormalCoef", 0.8).toDouble(),
                        q0AbnormalCoef = 1 - extras.getOrDefault("q0NormalCoef", 0.8).toDouble()
                                                                                  )
                )
            }
            // Standard defaults set the low and high dB cutoffs at 1.01 and 32.99 with no
            // termination offsets. Compare the fast builder, which narrows these.
            val terminationCriteria = VisualFieldTestAdaptiveTerminationCriteria(
                minNumberOfTrials = extras.getOrDefault("minNumberOfTrials", 2.0).toInt(),
                lowDbCutoff = extras.getOrDefault("lowDbCutoff", 1.01).toDouble(),
                lowDbCutoffProb = extras.getOrDefault("lowDbCutoffProb", 0.8).toDouble(),
                highDbCutoff = extras.getOrDefault("highDbCutoff", 32.99).toDouble(),
                highDbCutoffProb = extras.getOrDefault("highDbCutoffProb", 0.7).toDouble(),
                standardTerminationDbOffset = extras.getOrDefault("standardTerminationDbOffset", 0.0).toDouble(),
                fastTerminationDbOffset = extras.getOrDefault("fastTerminationDbOffset", 0.0).toDouble()
                                                                                         )
            // Flags are doubles where any non-zero value means true. By default the estimate is
            // the mean and the prior is included.
            val pointSummaryFunction = getZestSummaryMethod(
                terminationCriteria = terminationCriteria,
                useModeAsEstimate = extras.getOrDefault("useModeAsEstimate", 0.0).toDouble() != 0.0,
                includePriorInEstimate = extras.getOrDefault("includePriorInEstimate", 1.0).toDouble() != 0.0
                                                           )
            // All four builders use the same growth settings: confirm threshold 5.0 and delta
            // -15.0.
            return VisualFieldTestZestStrategy(
                    pointData = pointDataList,
                    testAdapter = testAdapter,
                    terminationCriteria = terminationCriteria,
                    growthPattern = VisualFieldTestQuadrantGrowthPattern(
                        pattern = config.pattern,

                        pointSummaryConfirmThreshold = 5.0,
                        pointSummaryConfirmThresholdDelta = -15.0,
                        getPointSummaryFromPointData = pointSummaryFunction
                                                                        ),
                    getPointSummaryFromPointData = pointSummaryFunction
                                               )
        }

        /**
         * Same as the standard builder except for four defaults: false-positive and false-negative
         * rates of 0.01 instead of 0.05, dB cutoffs of 5.01 and 27.99, and a fast termination
         * offset of 1.0.
         */
        fun fromFastTestConfig(
            config: VisualFieldTestConfig,
            testAdapter: VisualFieldTestAdapter
                              ): VisualFieldTestZestStrategy {
            val extras = config.extras as Map<String, Double>
            val pointDataList = config.testPoints.map {
                PointData(
                    config = it,
                    state = VisualFieldTestPointState.fromConfig(
                        config = it,
                        fosFun = ::ramp,
                        fosWidth = extras.getOrDefault("fosWidth", 4.0).toDouble(),
                        fosFp = extras.getOrDefault("fosFp", 0.01).toDouble(),
                        fosFn = extras.getOrDefault("fosFn", 0.01).toDouble(),
                        q0NormalCoef = extras.getOrDefault("q0NormalCoef", 0.8).toDouble(),
                        q0AbnormalCoef = 1 - extras.getOrDefault("q0NormalCoef", 0.8).toDouble()
                                                                                  )
                )
            }
            val terminationCriteria = VisualFieldTestAdaptiveTerminationCriteria(
                minNumberOfTrials = extras.getOrDefault("minNumberOfTrials", 2.0).toInt(),
                lowDbCutoff = extras.getOrDefault("lowDbCutoff", 5.01).toDouble(),
                lowDbCutoffProb = extras.getOrDefault("lowDbCutoffProb", 0.8).toDouble(),
                highDbCutoff = extras.getOrDefault("highDbCutoff", 27.99).toDouble(),
                highDbCutoffProb = extras.getOrDefault("highDbCutoffProb", 0.7).toDouble(),
                standardTerminationDbOffset = extras.getOrDefault("standardTerminationDbOffset", 0.0).toDouble(),
                fastTerminationDbOffset = extras.getOrDefault("fastTerminationDbOffset", 1.0).toDouble()
                                                                                         )
            val pointSummaryFunction = getZestSummaryMethod(
                terminationCriteria = terminationCriteria,
                useModeAsEstimate = extras.getOrDefault("useModeAsEstimate", 0.0).toDouble() != 0.0,
                includePriorInEstimate = extras.getOrDefault("includePriorInEstimate", 1.0).toDouble() != 0.0
                                                           )
            return VisualFieldTestZestStrategy(
                    pointData = pointDataList,
                    testAdapter = testAdapter,
                    terminationCriteria = terminationCriteria,
                    growthPattern = VisualFieldTestQuadrantGrowthPattern(
                        pattern = config.pattern,

                        pointSummaryConfirmThreshold = 5.0,
                        pointSummaryConfirmThresholdDelta = -15.0,
                        getPointSummaryFromPointData = pointSummaryFunction
                                                                        ),
                    getPointSummaryFromPointData = pointSummaryFunction
                                               )
        }

        /**
         * Error-related-factor setup with a staircase summary instead of the ZEST mean or mode.
         * The point state is built exactly as in the standard builder.
         */
        fun fromSqStandardTestConfig(
            config: VisualFieldTestConfig,
            testAdapter: VisualFieldTestAdapter
                                    ): VisualFieldTestZestStrategy {
            val extras = config.extras as Map<String, Double>
            val pointDataList = config.testPoints.map {
                PointData(
                    config = it,
                    state = VisualFieldTestPointState.fromConfig(
                        config = it,
                        fosFun = ::ramp,
                        fosWidth = extras.getOrDefault("fosWidth", 4.0).toDouble(),
                        fosFp = extras.getOrDefault("fosFp", 0.05).toDouble(),
                        fosFn = extras.getOrDefault("fosFn", 0.05).toDouble(),
                        q0NormalCoef = extras.getOrDefault("q0NormalCoef", 0.8).toDouble(),
                        q0AbnormalCoef = 1 - extras.getOrDefault("q0NormalCoef", 0.8).toDouble()
                                                                                  )
                )
            }
            // Standard staircase defaults: two reversals for both the standard and fast targets,
            // at least one reversal, erfThreshold 0.7, and at least one positive trial. Counts are
            // read as numbers and truncated with toInt.
            val terminationCriteria = VisualFieldTestErrorRelatedFactorTerminationCriteria(
                targetStandardNumberOfReversals = extras.getOrDefault("targetStandardNumberOfReversals", 2).toInt(),
                targetFastNumberOfReversals = extras.getOrDefault("targetFastNumberOfReversals", 2).toInt(),
                minNumberOfReversals = extras.getOrDefault("minNumberOfReversals", 1).toInt(),
                erfThreshold = extras.getOrDefault("erfThreshold", 0.7).toDouble(),
                minNumberOfPositiveTrials = extras.getOrDefault("minNumberOfPositiveTrials", 1).toInt(),
                                                                                          )
            // The repeat delta keeps its default of 12 dB here and in the fast variant.
            val pointSummaryMethod = getSqSummaryMethod(terminationCriteria)
            return VisualFieldTestZestStrategy(
                    pointData = pointDataList,
                    testAdapter = testAdapter,
                    terminationCriteria = terminationCriteria,
                    growthPattern = VisualFieldTestQuadrantGrowthPattern(
                        pattern = config.pattern,

                        pointSummaryConfirmThreshold = 5.0,
                        pointSummaryConfirmThresholdDelta = -15.0,
                        getPointSummaryFromPointData = pointSummaryMethod
                                                                        ),
                    getPointSummaryFromPointData = pointSummaryMethod
                                               )
        }

        /**
         * Differs from the standard staircase builder only in its termination defaults.
         */
        fun fromSqFastTestConfig(
            config: VisualFieldTestConfig,
            testAdapter: VisualFieldTestAdapter
                                ): VisualFieldTestZestStrategy {
            val extras = config.extras as Map<String, Double>
            val pointDataList = config.testPoints.map {
                PointData(
                    config = it,
                    state = VisualFieldTestPointState.fromConfig(
                        config = it,
                        fosFun = ::ramp,
                        fosWidth = extras.getOrDefault("fosWidth", 4.0).toDouble(),
                        fosFp = extras.getOrDefault("fosFp", 0.05).toDouble(),
                        fosFn = extras.getOrDefault("fosFn", 0.05).toDouble(),
                        q0NormalCoef = extras.getOrDefault("q0NormalCoef", 0.8).toDouble(),
                        q0AbnormalCoef = 1 - extras.getOrDefault("q0NormalCoef", 0.8).toDouble()
                                                                                  )
                )
            }
            // Fast staircase defaults need one fast reversal, allow zero minimum reversals and
            // raise erfThreshold to 0.89.
            val terminationCriteria = VisualFieldTestErrorRelatedFactorTerminationCriteria(
                targetStandardNumberOfReversals = extras.getOrDefault("targetStandardNumberOfReversals", 2).toInt(),
                targetFastNumberOfReversals = extras.getOrDefault("targetFastNumberOfReversals", 1).toInt(),
                minNumberOfReversals = extras.getOrDefault("minNumberOfReversals", 0).toInt(),
                erfThreshold = extras.getOrDefault("erfThreshold", 0.89).toDouble(),
                minNumberOfPositiveTrials = extras.getOrDefault("minNumberOfPositiveTrials", 1).toInt(),
                                                                                          )
            val pointSummaryMethod = getSqSummaryMethod(terminationCriteria)
            return VisualFieldTestZestStrategy(
                    pointData = pointDataList,
                    testAdapter = testAdapter,
                    terminationCriteria = terminationCriteria,
                    growthPattern = VisualFieldTestQuadrantGrowthPattern(
                        pattern = config.pattern,

                        pointSummaryConfirmThreshold = 5.0,
                        pointSummaryConfirmThresholdDelta = -15.0,
                        getPointSummaryFromPointData = pointSummaryMethod
                                                                        ),
                    getPointSummaryFromPointData = pointSummaryMethod
                                               )
        }

        /**
         * The returned function only reads the point; it does not replace its state. The two flags
         * change only the reported estimate, never the next stimulus.
         */
        fun getZestSummaryMethod(
            terminationCriteria: VisualFieldTestPointTerminationCriteria,
            useModeAsEstimate: Boolean,
            includePriorInEstimate: Boolean
                                ): (PointData, Boolean) -> PointSummary {
            // coerceIn throws IllegalArgumentException if a point's lowDbCutoff exceeds its
            // highDbCutoff, so every summary depends on the config keeping low at or below high.
            return { pointData, enable ->
                val terminationStatus = terminationCriteria.isTerminated(pointData)
                // The estimate may come from the distribution without the prior. The next trial
                // level below still always uses the mean of the distribution with the prior.
                val q = if (includePriorInEstimate) pointData.state.q else pointData.state.qWithoutPrior
                PointSummary(
                    data = pointData,
                    currentThresholdEstimate = if (useModeAsEstimate) q.mode else q.mean,
                    nextTrialThreshold = pointData.state.q.mean.coerceIn(
                        pointData.config.lowDbCutoff,
                        pointData.config.highDbCutoff
                                                                        ),
                    terminated = terminationStatus.isTerminated,
                    enabled = enable,
                    extras = mapOf("message" to terminationStatus.message)
                            )
            }
        }

        /**
         * Produces staircase summaries. The estimate is the mode of the point's current
         * distribution. The next level steps from the last regular trial, and a point whose result
         * lands far from its prior may be restarted once instead of terminating.
         */
        fun getSqSummaryMethod(
            terminationCriteria: VisualFieldTestPointTerminationCriteria,
            repeatThresholdDeltaDb: Double = 12.0,
                              ): (PointData, Boolean) -> PointSummary {
            // The mode is taken before any restart, so the reported estimate and the restart
            // target are the same value.
            return { pointData, enable ->
                val currentMaxThreshold = pointData.state.q.mode
                // data may be swapped for a restarted state below, and the summary carries
                // whichever one is final. Config cutoffs still come from the original point, which
                // has the same config.
                var data = pointData
                val terminationStatus = terminationCriteria.isTerminated(data)
                // Restart the point from the current estimate when it lands far from the prior mode
                val shouldRepeatThreshold = terminationStatus.isTerminated
                        && !pointData.config.isBlindspot
                        && pointData.state.startTrialIndex == 0
                        && abs(pointData.state.q0.mode - currentMaxThreshold) > repeatThresholdDeltaDb
                // A repeat needs all of these: the criteria say the point is done, it is not a
                // blind spot, its start trial index is 0, and the mode has moved more than
                // repeatThresholdDeltaDb from the prior mode. Example: prior mode 30, current mode
                // 15, a difference of 15 over 12, so the point is restarted at 15.
                if (shouldRepeatThreshold) {
                    data = PointData(
                        config = pointData.config,
                        state = pointData.state
                                         .copyWithShiftTo(
                                             shiftTo = currentMaxThreshold,
                                             markRepeat = true
                                                         )
                                    )
                }
                // With no regular trials in the current run, as after a restart if the shifted
                // state has none, the next stimulus starts at the current mode.
                var nextTrialThreshold = if (data.state.currentRegularTrials.isEmpty()) {
                    currentMaxThreshold
                } else {
                    // Steps are 2 dB, doubled to 4 dB until the first reversal, giving larger
                    // steps early on.
                    var stepSize = 2.0
                    if (data.state.numberOfReversals == 0) {
                        stepSize *= 2
                    }
                    // A seen stimulus moves the next one up by the step, and an unseen one moves
                    // it down. Example: last trial at 24 dB seen with no reversals gives 28.
                    // Unseen after a reversal gives 22.
                    if (data.state.currentRegularTrials.last().seen) {
                        data.state.currentRegularTrials.last().threshold + stepSize
                    } else {
                        data.state.currentRegularTrials.last().threshold - stepSize
                    }
                }
                // Clamped to the point's cutoffs. A step past either bound stays at that bound.
                nextTrialThreshold = nextTrialThreshold
                    .coerceIn(pointData.config.lowDbCutoff, pointData.config.highDbCutoff)
                // A repeated point is reported as not terminated even though the criteria said it
                // was, so testing continues on the shifted state. The message still comes from the
                // pre-restart termination check.
                PointSummary(
                    data = data,
                    currentThresholdEstimate = currentMaxThreshold,
                    nextTrialThreshold = nextTrialThreshold,
                    terminated = shouldRepeatThreshold.not() && terminationStatus.isTerminated,
                    enabled = enable,
                    extras = mapOf("message" to terminationStatus.message)
                            )
            }
        }
    }
}
