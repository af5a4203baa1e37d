/*
 * Runs a short practice sequence of visual field stimuli over a fixed list of 19 points built from
 * the patient's age and eye side, serving one point per call in list order rather than searching
 * for thresholds. getNextTrialRequest advances trialIndex and attaches coaching cues based on the
 * last recorded trial. It picks each stimulus level from the point's cutoff or from its age-based
 * estimate shifted by generalHeight, which onTrialResult raises from early seen trials. After the
 * last point it checks blindspot and seen-point counts, and may restart the list once with
 * TRY_AGAIN before returning null. Summaries and the result just echo the age-based estimates, so
 * no threshold is measured here.
 */
package com.rendatia.ktvflib.test

import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestPointResultSummary
import com.rendatia.ktvflib.core.config.VisualFieldTestResult
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData
import com.rendatia.ktvflib.test.adapter.VisualFieldTestAdapter
import com.rendatia.ktvflib.test.stats.ramp
import com.rendatia.ktvflib.test.strategy.VisualFieldTestPointState
import com.rendatia.ktvflib.test.strategy.VisualFieldTestStrategy
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Random is seeded with 0, so any draws the base strategy makes from it repeat identically every
 * run; pointData is fixed at construction by getTrainingPointData.
 */
class VisualFieldTestTrainStrategy(
    side: VisualFieldTestSide,
    testAdapter: VisualFieldTestAdapter,
    ageYears: Double,
) : VisualFieldTestStrategy(
    pointData = getTrainingPointData(side, ageYears),
    testAdapter = testAdapter,
    random = Random(0),
) {

    /**
     * Coaching cues that getNextTrialRequest places in instructions alongside each trial request.
     */
    enum class Instruction {
        CLICK_IF_SEE,
        NOT_CLICK_IF_NOT_SEE,
        GOOD,
        TRY_AGAIN,
    }

    /**
     * Position in pointData of the point served next; starts at -1 because getNextTrialRequest
     * increments before use, so the first call serves point 0.
     */
    private var trialIndex = -1
    /**
     * Number of restarts done so far; compared against MAX_REPEATS so the list is restarted at
     * most once.
     */
    private var repeatIndex = 0
    /**
     * Count of true positives since the last restart; GOOD is added while it is even, so on the
     * 1st, 3rd, 5th and later odd-numbered true positives.
     */
    private var alreadyGoodTruePositive = 0

    /**
     * Restarts the point list: trialIndex goes to 0 rather than -1 because the caller has already
     * incremented it for the current call and serves pointData[0] right after this.
     */
    private fun incrementRepeatState() {
        repeatIndex++
        trialIndex = 0
        alreadyGoodTruePositive = 0
    }

    /**
     * Replaced with a fresh list on every getNextTrialRequest call, so it only holds the cues for
     * the most recent request; a reference kept from an earlier call will not see later cues.
     */
    var instructions = mutableListOf<Instruction>()

    /**
     * Must be called after the previous trial's outcome is in trials, because the GOOD cue reads
     * trials.last(); returns null once every point has been served and no restart is due.
     */
    override fun getNextTrialRequest(summaries: List<PointSummary>): TrialRequest? {
        trialIndex++
        instructions = mutableListOf()

        // Blindspot points with at least one unseen trial; this class does not clear state.trials
        // on restart, so first-pass trials still count in the second pass.
        val blindspotPassCounts = pointData.filter {
            it.config.isBlindspot && it.state.trials.count { trial -> !trial.seen } > 0
        }

        // Non-blindspot points whose most recent trial was seen; a point with no trials counts as
        // not seen.
        val positivePassCounts = pointData.filter {
            !it.config.isBlindspot
        }.count {
            it.state.trials.lastOrNull()?.seen ?: false
        }

        // For a true positive, add a good instruction every second time
        if (trials.isNotEmpty() &&
            (trials.last().trialType == VisualFieldTestTrial.Type.REGULAR || trials.last().trialType == VisualFieldTestTrial.Type.FALSE_NEGATIVE_CHECK) &&
            trials.last().seen) {
            // A seen blindspot trial does not qualify, since only REGULAR and FALSE_NEGATIVE_CHECK
            // types pass the check above.
            if (alreadyGoodTruePositive % 2 == 0) {
                instructions.add(Instruction.GOOD)
            }
            alreadyGoodTruePositive++
        }

        // At start of training, add instructions
        if (trialIndex == 0) {
            // Only the very first request gets this cue; on a restart trialIndex is reset later in
            // the call, so the restarted first trial shows TRY_AGAIN instead.
            instructions.add(Instruction.CLICK_IF_SEE)
        }

        // May need to repeat training if patient is answering poorly
        if (trialIndex >= pointData.size && repeatIndex < MAX_REPEATS) {
            // Fails when fewer than 2 of the 4 blindspot points have an unseen trial; clearing
            // drops any GOOD cue added above.
            if (blindspotPassCounts.size < BLINDSPOT_PASS_COUNTS) {
                // Need to retry!
                instructions.clear()
                // Try again
                instructions.add(Instruction.TRY_AGAIN)
                incrementRepeatState()
            } else if (positivePassCounts < POSITIVE_PASS_COUNTS) {
                // Need to retry!
                instructions.clear()
                // Try again
                instructions.add(Instruction.TRY_AGAIN)
                // The seen-point check only runs when the blindspot check passed, so a single
                // restart covers either failure.
                incrementRepeatState()
            }
        }

        // After a restart trialIndex is 0 here, so the point list is served again from the start;
        // otherwise this ends training.
        if (trialIndex >= pointData.size) {
            return null
        }

        val data = pointData[trialIndex]

        val degX = data.config.degX
        val degY = data.config.degY
        // Blindspot points use the pretest estimate; the first few other trials start at the high dB cutoff,
        // later ones are lowered by the general height offset, capped at the cutoff.
        val threshold = if (data.config.isBlindspot) {
            data.config.pretestInitialEstimate
        } else if (trialIndex < GENERAL_HEIGHT_TRIALS){
            data.config.highDbCutoff
        } else {
            (data.config.pretestInitialEstimate - generalHeight).coerceAtMost(data.config.highDbCutoff)
        }
        // Blindspot points get the smaller of the two display sizes used here.
        val stimulusSize = if (data.config.isBlindspot) {
            2.0
        } else {
            3.0
        }

        // The trial type decides whether onTrialResult may update generalHeight and whether a seen
        // result can earn GOOD; BLINDSPOT_DETECT does neither.
        val trialType = if (data.config.isBlindspot) {
            VisualFieldTestTrial.Type.BLINDSPOT_DETECT
        } else {
            VisualFieldTestTrial.Type.REGULAR
        }
        // Wait time shrinks with each trial, down to a fixed floor
        val waitTime = (2_000_000_000L - trialIndex * 150_000_000L).coerceAtLeast(1_200_000_000L)

        // The stimulus is shown for 200 ms; the response wait is 2.0 s at trialIndex 0 and 1.25 s
        // at 5, and from 6 on 2.0 - 0.9 = 1.1 s falls below the floor, so it stays 1.2 s.
        val triaLRequestData = VisualFieldTestTrialRequestData(
            degX = degX,
            degY = degY,
            threshold = threshold,
            displayStimulusSize = stimulusSize,
            displayDurationNanos = 200_000_000,
            responseTimeoutNanos = waitTime,
            trialType = trialType,
            side = data.config.side,
        )

        return TrialRequest(triaLRequestData, data.config)
    }

    /**
     * Reports every point as enabled and unterminated, with its age-based pretestInitialEstimate
     * as both next and current threshold, whatever the responses were.
     */
    override fun getVisualFieldPointSummaries(): List<PointSummary> {
        return pointData.map {
            PointSummary(
                data = it,
                nextTrialThreshold = it.config.pretestInitialEstimate,
                currentThresholdEstimate = it.config.pretestInitialEstimate,
                terminated = false,
                enabled = true,
            )
        }
    }

    /**
     * Rebuilt on every read; always marked terminated, with the unmodified estimates as
     * thresholds, "?" as each output string, and all recorded trials.
     */
    override val visualFieldTestResult: VisualFieldTestResult get() {
        return VisualFieldTestResult(
            isTerminated = true,
            thresholds = pointData.map { it.config.pretestInitialEstimate },
            pointSummaries = getVisualFieldPointSummaries().map {
                VisualFieldTestPointResultSummary(
                    config = it.data.config,
                    terminated = it.terminated,
                    nextTrialThreshold = it.nextTrialThreshold,
                    currentThresholdEstimate = it.currentThresholdEstimate,
                    outputThresholdEstimate = it.currentThresholdEstimate,
                    outputThresholdString = "?",
                    enabled = it.enabled,
                )
            },
            trials = trials,
        )
    }

    /**
     * Offset subtracted from the age-based estimate for trials from trialIndex 7 on; starting at
     * -6.0 it raises each estimate by 6 before the cap, it only ever grows, and a restart leaves
     * it as is.
     */
    private var generalHeight = -6.0

    override fun onTrialResult(
        index: Int,
        result: VisualFieldTestTrialResultData,
        config: VisualFieldTestPointConfig
    ) {
        // Only seen REGULAR results with index below 7 count, and max keeps the largest threshold
        // minus estimate, e.g. at age 60 point 0 seen at its cutoff 28.50 against estimate 32.50
        // gives -4.0, raising generalHeight from -6.0 to -4.0.
        if (index < GENERAL_HEIGHT_TRIALS && result.seen &&
            result.trialType == VisualFieldTestTrial.Type.REGULAR) {
            generalHeight = max(
                generalHeight,
                result.threshold - config.pretestInitialEstimate,
            )
        }
    }

    companion object {

        /**
         * Number of leading trial positions that use highDbCutoff and whose seen results can
         * adjust generalHeight.
         */
        const val GENERAL_HEIGHT_TRIALS = 7
        /**
         * Minimum number of blindspot points with an unseen trial needed to avoid a restart.
         */
        const val BLINDSPOT_PASS_COUNTS = 2
        /**
         * Minimum number of non-blindspot points, out of 15, whose last trial was seen, needed to
         * avoid a restart.
         */
        const val POSITIVE_PASS_COUNTS = 7
        /**
         * Maximum number of restarts of the point list.
         */
        const val MAX_REPEATS = 1

        /**
         * Builds 19 points in serving order, 4 of them blindspot points (indices 3, 8, 12, 16)
         * with estimate 0.0 and no highDbCutoff given; some positions repeat with rising cutoffs,
         * e.g. (-3,-3) first gets its estimate minus 4, then minus 2, then minus 0, each capped at
         * 32.
         */
        fun getTrainingPointData(
            side: VisualFieldTestSide,
            ageYears: Double,
        ): List<PointData> {
            // Mirrors every horizontal position for a side other than RIGHT; degY is unchanged.
            val sideMul = if (side == VisualFieldTestSide.RIGHT) {
                1
            } else {
                -1
            }

            // Age-dependent linear threshold estimates
            val tltheta = -0.056535479 * ageYears + 35.892821992
            // At age 60, tltheta is about 32.50 and tuftheta about 31.90, so point 0's cutoff is
            // min(28.50, 32.0) = 28.50 and point 5's is 31.90; every coefficient is negative, so
            // older ages lower each estimate.
            val tuftheta = -0.061627668 * ageYears + 35.596776643
            val tldtheta = -0.057386475 * ageYears + 34.361128539
            val tudtheta = -0.050996777 * ageYears + 34.747230416
            val fltheta = -0.065100995 * ageYears + 34.134933308

            return listOf(
                VisualFieldTestPointConfig(
                    index = 0,
                    degX = -3.0 * sideMul,
                    degY = -3.0,
                    pretestInitialEstimate = tltheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = min(tltheta - 4, 32.0)
                ),
                VisualFieldTestPointConfig(
                    index = 1,
                    degX = 3.0 * sideMul,
                    degY = 3.0,
                    pretestInitialEstimate = tuftheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = min(tuftheta - 4, 32.0),
                ),
                VisualFieldTestPointConfig(
                    index = 2,
                    degX = -3.0 * sideMul,
                    degY = -3.0,
                    pretestInitialEstimate = tltheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = min(tltheta - 2, 32.0),
                ),
                VisualFieldTestPointConfig(
                    index = 3,
                    degX = 15.0 * sideMul,
                    degY = -0.0,
                    pretestInitialEstimate = 0.0,
                    isBlindspot = true,
                    false,
                    side = side,
                ),
                VisualFieldTestPointConfig(
                    index = 4,
                    degX = 3.0 * sideMul,
                    degY = 3.0,
                    pretestInitialEstimate = tuftheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = min(tuftheta - 2, 32.0),
                ),
                VisualFieldTestPointConfig(
                    index = 5,
                    degX = 3.0 * sideMul,
                    degY = 3.0,
                    pretestInitialEstimate = tuftheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = min(tuftheta - 0, 32.0),
                ),
                VisualFieldTestPointConfig(
                    index = 6,
                    degX = -3.0 * sideMul,
                    degY = -3.0,
                    pretestInitialEstimate = tltheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = min(tltheta - 0, 32.0),
                ),
                VisualFieldTestPointConfig(
                    index = 7,
                    degX = 9.0 * sideMul,
                    degY = 9.0,
                    pretestInitialEstimate = fltheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = 30.0,
                ),
                VisualFieldTestPointConfig(
                    index = 8,
                    degX = 15.0 * sideMul,
                    degY = -2.0,
                    pretestInitialEstimate = 0.0,
                    isBlindspot = true,
                    false,
                    side = side,
                ),
                VisualFieldTestPointConfig(
                    index = 9,
                    degX = 3.0 * sideMul,
                    degY = 3.0,
                    pretestInitialEstimate = tuftheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = 30.0,
                ),

                VisualFieldTestPointConfig(
                    index = 10,
                    degX = -9.0 * sideMul,
                    degY = 9.0,
                    pretestInitialEstimate = tldtheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = 20.0
                ),
                VisualFieldTestPointConfig(
                    index = 11,
                    degX = 9.0 * sideMul,
                    degY = -9.0,
                    pretestInitialEstimate = tltheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = 30.0,
                ),
                VisualFieldTestPointConfig(
                    index = 12,
                    degX = 16.0 * sideMul,
                    degY = -1.0,
                    pretestInitialEstimate = 0.0,
                    isBlindspot = true,
                    false,
                    side = side,
                ),
                VisualFieldTestPointConfig(
                    index = 13,
                    degX = -3.0 * sideMul,
                    degY = -3.0,
                    pretestInitialEstimate = tltheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = 30.0,
                ),
                VisualFieldTestPointConfig(
                    index = 14,
                    degX = -9.0 * sideMul,
                    degY = -9.0,
                    pretestInitialEstimate = tudtheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = 22.5,
                ),
                VisualFieldTestPointConfig(
                    index = 15,
                    degX = -9.0 * sideMul,
                    degY = 9.0,
                    pretestInitialEstimate = tldtheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = 30.0,
                ),
                VisualFieldTestPointConfig(
                    index = 16,
                    degX = 14.0 * sideMul,
                    degY = -1.0,
                    pretestInitialEstimate = 0.0,
                    isBlindspot = true,
                    false,
                    side = side,
                ),
                VisualFieldTestPointConfig(
                    index = 17,
                    degX = -3.0 * sideMul,
                    degY = -3.0,
                    pretestInitialEstimate = tltheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = 25.0,
                ),
                VisualFieldTestPointConfig(
                    index = 18,
                    degX = -9.0 * sideMul,
                    degY = -9.0,
                    pretestInitialEstimate = tudtheta,
                    isBlindspot = false,
                    false,
                    side = side,
                    highDbCutoff = 30.0,
                ),
            ).map {
                // Each point gets its own state from fromConfig, built with the same ramp
                // parameters.
                PointData(
                    config = it,
                    state = VisualFieldTestPointState.fromConfig(
                        config = it,
                        fosFun = ::ramp,
                        fosWidth = 4.0,
                        fosFn = 0.05,
                        fosFp = 0.05,
                        q0NormalCoef = 0.8,
                        q0AbnormalCoef = 0.2,
                    )
                )
            }
        }

        /**
         * Takes only the side and the patient's age from config; nothing else in it affects
         * training.
         */
        fun fromTestConfig(
            config: VisualFieldTestConfig,
            testAdapter: VisualFieldTestAdapter,
        ): VisualFieldTestTrainStrategy {
            return VisualFieldTestTrainStrategy(
                side = config.side,
                testAdapter = testAdapter,
                ageYears = config.patient.ageYears,
            )
        }
    }
}
