/*
 * Schedules visual field trials by slipping false-positive, false-negative, fixation-loss and
 * blindspot-detect checks in between regular threshold trials. getNextTrialRequest asks
 * getNextExtraTrialRequest first, which compares trials.size with the index of the last check of
 * each type, and otherwise picks a random unfinished point. onTrialResult feeds results back by
 * recording each check's index and appending its seen flag to per-point SeenCounter maps. Those
 * counters decide between blindspot-detect and fixation-loss trials. Every request's response
 * timeout comes from the response times of earlier seen trials.
 */
package com.rendatia.ktvflib.test.strategy

import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial.Type
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData
import com.rendatia.ktvflib.test.adapter.VisualFieldTestAdapter
import com.rendatia.ktvflib.test.stats.lastAverageWithDefaultFill
import com.rendatia.ktvflib.test.stats.lastMaxWithDefaultFill
import com.rendatia.ktvflib.test.stats.toMutableListAndAppend
import kotlin.math.roundToLong

/**
 * Each interval count is how many trials must pass after the last check of that kind before
 * another check of that kind is due. For example, with fpTrialIntervalCounts 20 and lastFpCheck 0,
 * the false-positive check fires once trials.size reaches 21.
 */
abstract class VisualFieldTestReliabilityStrategy(
    pointData: List<VisualFieldTestStrategy.PointData>,
    testAdapter: VisualFieldTestAdapter,
    private val fpTrialIntervalCounts: Int,
    private val fnTrialIntervalCounts: Int,
    private val flTrialIntervalCounts: Int,
    private val flDetectIntervalCounts: Int,
    private val defaultDisplayDurationNanos: Long,
    private val maxTimeoutNanos: Long,
    private val minTimeoutNanos: Long,
    private val responseTimeEstimationSampleSize: Int
) : VisualFieldTestStrategy(pointData, testAdapter) {

    /**
     * These hold the trial index reported to onTrialResult for the latest check of each type, and
     * they start at 0.
     */
    private var lastFpCheck: Int = 0
    private var lastFnCheck: Int = 0
    private var lastFlCheck: Int = 0
    private var lastFlDetect: Int = 0

    /**
     * Immutable tally of seen flags, where addNewTrial returns a new instance instead of changing
     * this one, so the shared EMPTY instance is never altered.
     */
    class SeenCounter(
        results: List<Boolean> = emptyList()
    ) {
        val results: List<Boolean> = results.toList()

        val numPresent = results.size
        /**
         * Counted lazily from the copied list on first access and then cached, which is valid
         * because the list never changes.
         */
        val numSeen by lazy { this.results.count { it } }
        val numNotSeen by lazy { numPresent - numSeen }

        fun addNewTrial(seen: Boolean): SeenCounter = SeenCounter(results.toMutableListAndAppend(seen))

        companion object {
            val EMPTY = SeenCounter()
        }
    }

    /**
     * Filled only by onTrialResult, with points added on their first false-negative result.
     */
    private val fnPointsMap: MutableMap<VisualFieldTestPointConfig, SeenCounter> = mutableMapOf()
    /**
     * Starts with one empty counter per blindspot point, kept in insertion order, so ties in
     * getFixationLossTrial's sort go to the earliest point.
     */
    private val flPointsMap: MutableMap<VisualFieldTestPointConfig, SeenCounter> =
        pointData.filter { it.config.isBlindspot }.associate { it.config to SeenCounter.EMPTY }
            .toMutableMap()

    /**
     * Checks are tried in a fixed priority: false positive, then false negative, then fixation
     * loss or blindspot detect; null means no check is due.
     */
    private fun getNextExtraTrialRequest(sortedList: List<PointSummary>): TrialRequest? {
        val numTrials = trials.size
        if (numTrials - lastFpCheck > fpTrialIntervalCounts) {
            // Uses the side of the first summary, or RIGHT when the list is empty.
            val side = sortedList.getOrNull(0)?.data?.config?.side ?: VisualFieldTestSide.RIGHT
            return getFalsePositiveTrial(side)
        }
        // A due false-negative check with no qualifying point returns null from
        // getFalseNegativeTrial, so the code falls through to the fixation checks instead of
        // returning.
        if (numTrials - lastFnCheck > fnTrialIntervalCounts) {
            getFalseNegativeTrial(sortedList)?.let {
                return it
            }
        }
        // The candidate's type is tested only against its own interval, so if that interval hasn't
        // elapsed no check is returned, even when the other fixation interval has.
        getFixationLossTrial()?.let {
            if (it.request.trialType == Type.FIXATION_LOSS_CHECK && numTrials - lastFlCheck > flTrialIntervalCounts) {
                return it
            } else if (it.request.trialType == Type.BLINDSPOT_DETECT && numTrials - lastFlDetect > flDetectIntervalCounts) {
                return it
            }
        }
        return null
    }

    private fun getNextRegularTrialRequest(sortedList: List<PointSummary>): TrialRequest? {
        // Returns null when every point is terminated or disabled, and the display duration is
        // fixed here rather than taken from defaultDisplayDurationNanos.
        return sortedList.filter { !it.terminated && it.enabled }.randomOrNull(random)?.let {
            TrialRequest(
                request = VisualFieldTestTrialRequestData(
                    degX = it.data.config.degX,
                    degY = it.data.config.degY,
                    threshold = it.nextTrialThreshold,
                    displayStimulusSize = 3.0,
                    displayDurationNanos = 200000000,
                    responseTimeoutNanos = getNextResponseTimeoutNanos(),
                    side = it.data.config.side
                ),
                config = it.data.config
            )
        }
    }

    /**
     * Extra checks always take precedence over regular point trials.
     */
    override fun getNextTrialRequest(summaries: List<PointSummary>): TrialRequest? {
        getNextExtraTrialRequest(summaries)?.let { return it }
        return getNextRegularTrialRequest(summaries)
    }

    /**
     * The placeholder config uses index -1, and the request has a zero display duration with
     * threshold 1000.0.
     */
    private fun getFalsePositiveTrial(side: VisualFieldTestSide): TrialRequest {
        return TrialRequest(
            request = VisualFieldTestTrialRequestData(
                degX = 0.0,
                degY = 0.0,
                threshold = 1000.0,
                displayStimulusSize = 3.0,
                displayDurationNanos = 0,
                responseTimeoutNanos = getNextResponseTimeoutNanos(),
                trialType = Type.FALSE_POSITIVE_CHECK,
                side = side
            ),
            config = VisualFieldTestPointConfig(
                index = -1,
                degX = 0.0,
                degY = 0.0,
                pretestInitialEstimate = 0.0,
                isBlindspot = false,
                isOutput = false,
                side = side
            )
        )
    }

    /**
     * Only terminated points with an estimate above sensitivityThreshold qualify, and the stimulus
     * is offset below that estimate; an estimate of 30.0 gives a threshold of 22.0, while 18.0 or
     * less excludes the point.
     */
    private fun getFalseNegativeTrial(
        sortedList: List<PointSummary>,
        sensitivityThreshold: Double = 18.0,
        falseNegativeOffset: Double = 8.0
    ): TrialRequest? {
        return sortedList
            .filter { it.terminated && it.currentThresholdEstimate > sensitivityThreshold }
            .randomOrNull(random)?.let {
                TrialRequest(
                    request = VisualFieldTestTrialRequestData(
                        degX = it.data.config.degX,
                        degY = it.data.config.degY,
                        threshold = it.currentThresholdEstimate - falseNegativeOffset,
                        displayStimulusSize = 3.0,
                        displayDurationNanos = defaultDisplayDurationNanos,
                        responseTimeoutNanos = getNextResponseTimeoutNanos(),
                        trialType = Type.FALSE_NEGATIVE_CHECK,
                        side = it.data.config.side
                    ),
                    config = it.data.config
                )
            }
    }

    private fun getFixationLossTrial(): TrialRequest? {
        // Throws IllegalStateException when there are no blindspot points, so such a configuration
        // fails on the first call that reaches this method.
        check(flPointsMap.isNotEmpty())
        // Checks stop only when every blindspot point has at least two presentations and more than
        // 75% seen; a point at 3 of 4 (0.75) keeps them going.
        return if (flPointsMap.all { (_, counter) -> counter.numPresent >= 2 && counter.numSeen.toDouble() / counter.numPresent > 0.75 }) {
            null
        } else {
            // Pick the point with the lowest seen ratio; points never presented rank at 0.1
            val (config, counter) = flPointsMap.asSequence().sortedWith { o1, o2 ->
                val seenRatio1 = if (o1.value.numPresent > 0) o1.value.numSeen.toDouble() / o1.value.numPresent else 0.1
                val seenRatio2 = if (o2.value.numPresent > 0) o2.value.numSeen.toDouble() / o2.value.numPresent else 0.1
                seenRatio1.compareTo(seenRatio2)
            }.first()
            // For example, a point seen 1 of 2 times (0.5) ranks after an unpresented point (0.1),
            // so the unpresented point is chosen and gets a blindspot-detect trial with size 3.0,
            // whereas a point already presented gets a fixation-loss trial with size 2.0.
            if (counter.numPresent > 0) {
                TrialRequest(
                    request = VisualFieldTestTrialRequestData(
                        degX = config.degX,
                        degY = config.degY,
                        threshold = 0.0,
                        displayStimulusSize = 2.0,
                        displayDurationNanos = defaultDisplayDurationNanos,
                        responseTimeoutNanos = getNextResponseTimeoutNanos(),
                        trialType = Type.FIXATION_LOSS_CHECK,
                        side = config.side
                    ),
                    config = config
                )
            } else {
                TrialRequest(
                    request = VisualFieldTestTrialRequestData(
                        degX = config.degX,
                        degY = config.degY,
                        threshold = 0.0,
                        displayStimulusSize = 3.0,
                        displayDurationNanos = defaultDisplayDurationNanos,
                        responseTimeoutNanos = getNextResponseTimeoutNanos(),
                        trialType = Type.BLINDSPOT_DETECT,
                        side = config.side
                    ),
                    config = config
                )
            }
        }
    }

    override fun onTrialResult(
        index: Int,
        result: VisualFieldTestTrialResultData,
        config: VisualFieldTestPointConfig
    ) {
        // Regular and other trial types change no state here, and a config missing from a map
        // starts from an empty counter.
        when (result.trialType) {
            Type.FALSE_POSITIVE_CHECK -> {
                lastFpCheck = index
            }
            Type.FALSE_NEGATIVE_CHECK -> {
                lastFnCheck = index
                fnPointsMap[config] = (fnPointsMap[config] ?: SeenCounter.EMPTY).addNewTrial(result.seen)
            }
            Type.FIXATION_LOSS_CHECK -> {
                lastFlCheck = index
                flPointsMap[config] = (flPointsMap[config] ?: SeenCounter.EMPTY).addNewTrial(result.seen)
            }
            Type.BLINDSPOT_DETECT -> {
                lastFlDetect = index
                flPointsMap[config] = (flPointsMap[config] ?: SeenCounter.EMPTY).addNewTrial(result.seen)
            }
            else -> {}
        }
    }

    // Timeout derived from recent response times of seen trials, clamped to [minTimeoutNanos, maxTimeoutNanos]
    fun getNextResponseTimeoutNanos(): Long {
        // Only seen trials count, and maxTimeoutNanos is passed to both helpers as the default
        // fill value.
        val responseTimeList = trials.filter { it.seen }.map { it.responseTimeNanos.toDouble() }
        val avg = responseTimeList.lastAverageWithDefaultFill(responseTimeEstimationSampleSize, maxTimeoutNanos.toDouble())
        val max = responseTimeList.lastMaxWithDefaultFill(responseTimeEstimationSampleSize, maxTimeoutNanos.toDouble())
        // The timeout is the larger of max + 0.2 s and average + 0.4 s. For example, with an
        // average of 0.5 s and a max of 1.0 s, 0.9 s < 1.2 s, so the result is 1.2 s before
        // clamping.
        return (if (avg + 400000000 < max + 200000000) {
            max + 200000000
        } else {
            // coerceIn throws IllegalArgumentException if minTimeoutNanos exceeds maxTimeoutNanos;
            // otherwise, with a max of 1.0 s, a 1.2 s result is cut to 1.0 s.
            avg + 400000000
        }).roundToLong().coerceIn(minTimeoutNanos, maxTimeoutNanos)
    }
}
