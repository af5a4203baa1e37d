/*
 * Runs an adaptive visual field test one trial at a time, mixing the field state's own regular
 * trials with false-positive, false-negative, fixation-loss and blindspot-detect checks. Callers
 * alternate two calls. prepareOneTrial picks an extra check if one is due and otherwise asks the
 * current field state for its next trial. doOneTrial shows that request through the adapter and
 * records the outcome. Each outcome becomes an edge to a new field state vertex, so the chain's
 * edges hold the whole trial history that feeds the adaptive response timeout and the final
 * result, while numTrials and the last-check markers decide when each check is next due.
 */
package com.rendatia.ktvflib.test

import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestResult
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData
import com.rendatia.ktvflib.test.adapter.VisualFieldTestAdapter
import com.rendatia.ktvflib.test.strategy.VisualFieldTestReliabilityStrategy
import com.rendatia.ktvflib.test.strategy.VisualFieldTestStrategy
import com.rendatia.ktvflib.test.strategy.VisualFieldTestStrategyInterface
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.random.Random

/**
 * Interval defaults are counted in trials and durations in nanoseconds; random defaults to a fixed
 * seed, so check point choice and sleep jitter repeat from run to run.
 */
class VisualFieldTestGraphStrategy(
    fieldState: VisualFieldTestGraphFieldState,
    val testAdapter: VisualFieldTestAdapter,
    blindspotConfigs: List<VisualFieldTestPointConfig>,
    val fpTrialIntervalCounts: Int = 20,
    val fnTrialIntervalCounts: Int = 20,
    val flTrialIntervalCounts: Int = 20,
    val flDetectIntervalCounts: Int = 4,
    val defaultDisplayDurationNanos: Long = 200_000_000,
    val maxTimeoutNanos: Long = 1_300_000_000,
    val minTimeoutNanos: Long = 1_000_000_000,
    val responseTimeEstimationSampleSize: Int = 5,
    val random: Random = Random(0),
) : VisualFieldTestStrategyInterface {

    companion object {
        /**
         * Keeps only output points as the field's points and passes blindspot points on for
         * fixation tracking. The strategy name is matched by case-insensitive prefix, and every
         * other constructor argument takes its default.
         */
        fun fromTestConfig(config: VisualFieldTestConfig, testAdapter: VisualFieldTestAdapter): VisualFieldTestGraphStrategy {
            val outputs = config.testPoints.filter { it.isOutput }
            // Throws IllegalStateException when the output point count differs from the pattern
            // size.
            check(outputs.size == config.pattern.numPoints)
            val blindspots = config.testPoints.filter { it.isBlindspot }
            return if (config.strategyName.uppercase().startsWith("FAST")) {
                VisualFieldTestGraphStrategy(
                    fieldState = VisualFieldTestQuadrantFieldState.createModifiedFastQuadrantFieldState(
                            pointConfigs = outputs,
                            quadrantMap = VisualFieldTestQuadrantFieldState.getQuadrantMap(config.pattern),
                        ),
                    testAdapter = testAdapter,
                    blindspotConfigs = blindspots,
                )
            } else if (config.strategyName.uppercase().startsWith("STANDARD")) {
                VisualFieldTestGraphStrategy(
                    fieldState = VisualFieldTestQuadrantFieldState.createModifiedStandardQuadrantFieldState(
                        pointConfigs = outputs,
                        quadrantMap = VisualFieldTestQuadrantFieldState.getQuadrantMap(config.pattern),
                    ),
                    testAdapter = testAdapter,
                    blindspotConfigs = blindspots,
                )
            } else {
                // Any name not starting with FAST or STANDARD, in any case, ends here.
                throw NotImplementedError("${config.strategyName} is currently unsupported.")
            }
        }
    }

    /**
     * Head of the trial chain: each doOneTrial links a new vertex after it and moves this forward,
     * and the history is read back through prevEdge links.
     */
    var fieldVertex: Graph.Vertex<VisualFieldTestGraphFieldState, VisualFieldTestTrialResultData> = Graph.Vertex(fieldState)
    /**
     * Starting the FN and FL markers at this value makes those checks due at once. lastFpCheck
     * starts at 0, which holds the first false-positive check until trial 21 with the default
     * interval of 20.
     */
    private val NEGATIVE = -9999
    private var lastFpCheck = 0
    private var lastFnCheck = NEGATIVE
    private var lastFlCheck = NEGATIVE
    /**
     * With the default detect interval of 4, the first blindspot detect can come at trial 5.
     */
    private var lastFlDetect = 0
    private var numTrials = 0
    private val fnPointsMap = mutableMapOf<VisualFieldTestPointConfig, VisualFieldTestReliabilityStrategy.SeenCounter>()
    /**
     * Starts one empty seen counter per blindspot. Its key set decides which points fixation
     * trials target, and an empty map means no fixation or blindspot trials are ever made.
     */
    private val flPointsMap = blindspotConfigs.associateWith { VisualFieldTestReliabilityStrategy.SeenCounter.EMPTY }.toMutableMap()

    override fun prepareOneTrial(): VisualFieldTestStrategy.NextTrialReport {
        // Extra checks take priority; only when none is due does the field state choose the trial.
        val request = getNextExtraTrialRequest() ?: getNextRegularTrialRequest()
        return VisualFieldTestStrategy.NextTrialReport(
            nextTrial = request,
            progress = fieldVertex.data.progress,
        )
    }

    override fun doOneTrial(next: VisualFieldTestStrategy.TrialRequest?): VisualFieldTestStrategy.StatusReport {
        // A null request ends the test: the fallback report at the end says the test is not
        // running.
        next?.let { (requestData, pointConfig) ->
            val adjustedRequest = testAdapter.getPossibleTrial(requestData)
            val trial = testAdapter.displayTrial(adjustedRequest)
            // Incremented before the markers are set, so each marker holds the number of the trial
            // just shown.
            numTrials++
            when (trial.trialType) {
                VisualFieldTestTrial.Type.FALSE_POSITIVE_CHECK -> {
                    // If another check ran within the last trial, the marker is pushed 5 trials
                    // ahead to delay the next check of this kind. For example, an FP check at
                    // trial 30 right after an FN at 29 sets lastFpCheck to 35, so the next FP
                    // comes at trial 56, not 51.
                    if (numTrials - lastFnCheck >= 2 && numTrials - lastFlCheck >= 2) lastFpCheck = numTrials
                    else lastFpCheck = numTrials + 5
                }
                VisualFieldTestTrial.Type.FALSE_NEGATIVE_CHECK -> {
                    if (numTrials - lastFpCheck >= 2 && numTrials - lastFlCheck >= 2) lastFnCheck = numTrials
                    else lastFnCheck = numTrials + 5
                    // Per-point false-negative outcomes accumulate here, starting from an empty
                    // counter.
                    fnPointsMap[pointConfig] = fnPointsMap.getOrDefault(pointConfig, VisualFieldTestReliabilityStrategy.SeenCounter.EMPTY).addNewTrial(trial.seen)
                }
                VisualFieldTestTrial.Type.FIXATION_LOSS_CHECK -> {
                    if (numTrials - lastFnCheck >= 2 && numTrials - lastFpCheck >= 2) lastFlCheck = numTrials
                    else lastFlCheck = numTrials + 5
                    flPointsMap[pointConfig] = flPointsMap.getOrDefault(pointConfig, VisualFieldTestReliabilityStrategy.SeenCounter.EMPTY).addNewTrial(trial.seen)
                }
                VisualFieldTestTrial.Type.BLINDSPOT_DETECT -> {
                    lastFlDetect = numTrials
                    // Resetting the fixation-loss marker makes a fixation-loss check eligible
                    // right away once this blindspot has been presented.
                    lastFlCheck = NEGATIVE
                    flPointsMap[pointConfig] = flPointsMap.getOrDefault(pointConfig, VisualFieldTestReliabilityStrategy.SeenCounter.EMPTY).addNewTrial(trial.seen)
                }
                else -> {}
            }
            val field = fieldVertex.data
            // The two branches are identical, but each relies on its own smart cast to reach
            // pointVertices. Only REGULAR trials get the point status and implementation names
            // added.
            val trialToLog = if (trial.trialType == VisualFieldTestTrial.Type.REGULAR && field is VisualFieldTestQuadrantFieldState) {
                trial.copy(
                    extras = trial.extras + mapOf(
                        "point_status" to field.pointVertices[pointConfig.index].data.status,
                        "point_impl" to field.pointVertices[pointConfig.index].data::class.simpleName.toString(),
                        "field_impl" to field::class.simpleName.toString(),
                    )
                )
            } else if (trial.trialType == VisualFieldTestTrial.Type.REGULAR && field is VisualFieldTestRandomFieldState) {
                trial.copy(
                    extras = trial.extras + mapOf(
                        "point_status" to field.pointVertices[pointConfig.index].data.status,
                        "point_impl" to field.pointVertices[pointConfig.index].data::class.simpleName.toString(),
                        "field_impl" to field::class.simpleName.toString(),
                    )
                )
            } else {
                trial
            }
            // The field state advances on the unannotated trial while the edge stores the
            // annotated copy, so the extras appear only in the logged history.
            val nextState = (fieldVertex.data).addTrialResult(trial, pointConfig.index)
            val nextVertex = Graph.Vertex<VisualFieldTestGraphFieldState, VisualFieldTestTrialResultData>(nextState)
            val edge = Graph.Edge<VisualFieldTestGraphFieldState, VisualFieldTestTrialResultData>(trialToLog)
            Graph.link(fieldVertex, edge, nextVertex)
            fieldVertex = nextVertex
            // The report's results carry the raw trial, without the extras added for logging.
            return VisualFieldTestStrategy.StatusReport(
                isRunning = !nextState.isTerminated,
                results = listOf(trial),
                suggestedSleepNanos = if (trial.seen) {
                    // Seen trials get a 400 ms pause, plus another 200 ms about one time in four;
                    // unseen ones continue at once.
                    400_000_000L + if (random.nextDouble() > 0.75) 200_000_000L else 0L
                } else {
                    0L
                },
            )
        }
        return VisualFieldTestStrategy.StatusReport(
            isRunning = false,
            results = emptyList(),
            suggestedSleepNanos = 0L,
        )
    }

    override val visualFieldTestResult: VisualFieldTestResult get() {
        val trials = mutableListOf<VisualFieldTestTrialResultData>()
        // Walks back from the head, skipping edges with no data, then reverses into chronological
        // order.
        var currentEdge = fieldVertex.prevEdge
        while (currentEdge != null) {
            currentEdge.data?.let { trials.add(it) }
            currentEdge = currentEdge.prevVertex?.prevEdge
        }
        trials.reverse()
        val summaries = fieldVertex.data.summaries
        // A false-positive catch is a check reported seen. False-negative catches count checks not
        // seen, and fixation-loss catches count blindspot checks seen. BLINDSPOT_DETECT trials
        // count toward none of these totals.
        val fpCounter = VisualFieldTestReliabilityStrategy.SeenCounter(
            trials.filter { it.trialType == VisualFieldTestTrial.Type.FALSE_POSITIVE_CHECK }.map { it.seen }
        )
        val fnCounter = VisualFieldTestReliabilityStrategy.SeenCounter(
            trials.filter { it.trialType == VisualFieldTestTrial.Type.FALSE_NEGATIVE_CHECK }.map { it.seen }
        )
        val flCounter = VisualFieldTestReliabilityStrategy.SeenCounter(
            trials.filter { it.trialType == VisualFieldTestTrial.Type.FIXATION_LOSS_CHECK }.map { it.seen }
        )
        return VisualFieldTestResult(
            isTerminated = fieldVertex.data.isTerminated,
            falsePositiveCatch = fpCounter.numSeen,
            falsePositiveTotal = fpCounter.numPresent,
            falseNegativeCatch = fnCounter.numNotSeen,
            falseNegativeTotal = fnCounter.numPresent,
            fixationLossCatch = flCounter.numSeen,
            fixationLossTotal = flCounter.numPresent,
            thresholds = summaries.map { it.outputThresholdEstimate },
            pointSummaries = summaries,
            trials = trials,
        )
    }

    private fun getNextExtraTrialRequest(): VisualFieldTestStrategy.TrialRequest? {
        val nextTrialNum = numTrials + 1
        // False-positive checks win over false-negative ones, and either one, once built, is
        // returned before any fixation logic runs.
        val request = if (nextTrialNum - lastFpCheck > fpTrialIntervalCounts) {
            // The placeholder point has index -1 and no position; its side copies the first field
            // point, or RIGHT if the field has none.
            val pointConfig = VisualFieldTestPointConfig(
                index = -1,
                degX = 0.0,
                degY = 0.0,
                pretestInitialEstimate = 0.0,
                isOutput = false,
                isBlindspot = false,
                side = fieldVertex.data.pointConfigs.getOrNull(0)?.side ?: VisualFieldTestSide.RIGHT,
            )
            // Zero display duration and threshold 1000.0 at the origin, but with the adaptive
            // response timeout.
            val request = VisualFieldTestTrialRequestData(
                degX = 0.0,
                degY = 0.0,
                threshold = 1000.0,
                displayStimulusSize = 3.0,
                displayDurationNanos = 0,
                responseTimeoutNanos = getNextResponseTimeoutNanos(),
                trialType = VisualFieldTestTrial.Type.FALSE_POSITIVE_CHECK,
                side = pointConfig.side,
            )
            VisualFieldTestStrategy.TrialRequest(
                request = request,
                config = pointConfig
            )
        } else if (nextTrialNum - lastFnCheck > fnTrialIntervalCounts) {
            // Picks at random a finished point whose estimate exceeds 18.0. If none exists, no FN
            // check is made, the fixation logic below runs instead, and the FN check is tried
            // again on later trials.
            val seenPoint = fieldVertex.data.summaries.withIndex()
                .filter { it.value.terminated && it.value.currentThresholdEstimate > 18.0 }
                .randomOrNull(random)
            if (seenPoint != null) {
                val pointConfig = fieldVertex.data.pointConfigs[seenPoint.index]
                // The stimulus is set 8 below the point's estimate, so 26.0 becomes 18.0. The
                // timeout is the fixed maximum rather than the adaptive one.
                val fixedDecibel = 8.0
                val request = VisualFieldTestTrialRequestData(
                    degX = pointConfig.degX,
                    degY = pointConfig.degY,
                    threshold = seenPoint.value.currentThresholdEstimate - fixedDecibel,
                    displayStimulusSize = 3.0,
                    displayDurationNanos = defaultDisplayDurationNanos,
                    responseTimeoutNanos = maxTimeoutNanos,
                    trialType = VisualFieldTestTrial.Type.FALSE_NEGATIVE_CHECK,
                    side = pointConfig.side,
                )
                VisualFieldTestStrategy.TrialRequest(
                    request = request,
                    config = pointConfig,
                )
            } else {
                null
            }
        } else null

        var trialSpread = true
        if (request == null) {
            // Fixation work stops once every blindspot has been shown at least twice with a seen
            // ratio of at least 0.5. On an empty map all() is true, so first() below is never
            // reached without entries.
            trialSpread = trialSpread && flPointsMap.values.all { it.numPresent >= 2 && it.numSeen * 1.0 / it.numPresent >= 0.5 }
            if (trialSpread) return null
        } else return request

        // Picks the blindspot with the lowest seen ratio, scoring unpresented ones as 0.1. For
        // example, one shown once and never seen (0.0) comes before an unpresented one (0.1),
        // which comes before one seen half the time.
        val missedBlindspotTrial = flPointsMap.entries.asSequence().sortedBy {
            (if (it.value.numPresent > 0) it.value.numSeen * 1.0 / it.value.numPresent else 0.1)
        }.first()
        val pointConfig = missedBlindspotTrial.key
        // A blindspot already presented gets a FIXATION_LOSS_CHECK with size 2.0; an unpresented
        // one first gets a BLINDSPOT_DETECT with size 3.0.
        val fixationReportRequest = if (missedBlindspotTrial.value.numPresent > 0) {
            VisualFieldTestStrategy.TrialRequest(
                request = VisualFieldTestTrialRequestData(
                    degX = pointConfig.degX,
                    degY = pointConfig.degY,
                    threshold = 0.0,
                    displayStimulusSize = 2.0,
                    displayDurationNanos = defaultDisplayDurationNanos,
                    responseTimeoutNanos = getNextResponseTimeoutNanos(),
                    trialType = VisualFieldTestTrial.Type.FIXATION_LOSS_CHECK,
                    side = pointConfig.side
                ),
                config = pointConfig,
            )
        } else {
            VisualFieldTestStrategy.TrialRequest(
                request = VisualFieldTestTrialRequestData(
                    degX = pointConfig.degX,
                    degY = pointConfig.degY,
                    threshold = 0.0,
                    displayStimulusSize = 3.0,
                    displayDurationNanos = defaultDisplayDurationNanos,
                    responseTimeoutNanos = getNextResponseTimeoutNanos(),
                    trialType = VisualFieldTestTrial.Type.BLINDSPOT_DETECT,
                    side = pointConfig.side
                ),
                config = pointConfig,
            )
        }
        // Each kind has its own spacing, 20 trials for fixation-loss checks and 4 for detects by
        // default. If the chosen kind is not yet due, returning null lets a regular trial run.
        if (fixationReportRequest.request.trialType == VisualFieldTestTrial.Type.FIXATION_LOSS_CHECK && nextTrialNum - lastFlCheck > flTrialIntervalCounts) {
            return fixationReportRequest
        }
        if (fixationReportRequest.request.trialType == VisualFieldTestTrial.Type.BLINDSPOT_DETECT && nextTrialNum - lastFlDetect > flDetectIntervalCounts) {
            return fixationReportRequest
        }
        return null
    }

    private fun getNextRegularTrialRequest(): VisualFieldTestStrategy.TrialRequest {
        // The field state names the request and target point index; only the timeout is replaced
        // with the adaptive one.
        val (request, targetPointIndex) = fieldVertex.data.nextTrial
        return VisualFieldTestStrategy.TrialRequest(
            request = request.copy(responseTimeoutNanos = getNextResponseTimeoutNanos()),
            config = fieldVertex.data.pointConfigs[targetPointIndex]
        )
    }

    /**
     * Estimates a response window from up to responseTimeEstimationSampleSize recent seen response
     * times. The result is the larger of the mean plus 400 ms and the maximum plus 200 ms, clamped
     * to [minTimeoutNanos, maxTimeoutNanos]. For example, samples of 500, 500, 500, 500 and 900 ms
     * give 980 against 1100, so 1.1 s.
     */
    fun getNextResponseTimeoutNanos(): Long {
        val timeouts = mutableListOf<Long>()
        var currentEdge = fieldVertex.prevEdge
        // Goes newest first and skips unseen trials, so with few seen responses it walks the whole
        // history.
        while (currentEdge != null && timeouts.size < responseTimeEstimationSampleSize) {
            currentEdge.data?.let { if (it.seen) timeouts.add(it.responseTimeNanos) }
            currentEdge = currentEdge.prevVertex?.prevEdge
        }
        // assume all non-seen trials are response timeout after maxTimeoutNanos
        while (timeouts.size < responseTimeEstimationSampleSize) timeouts.add(maxTimeoutNanos)

        val estimate = timeouts.average().roundToLong()
        // With no history every sample is 1.3 s, giving 1.7 s, which is clamped to 1.3 s.
        return max(estimate + 400_000_000, (timeouts.maxOrNull() ?: maxTimeoutNanos) + 200_000_000)
            .coerceIn(minTimeoutNanos, maxTimeoutNanos)
    }
}
