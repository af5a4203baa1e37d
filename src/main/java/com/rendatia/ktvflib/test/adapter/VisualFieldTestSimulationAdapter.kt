/*
 * Simulates a visual field test with no real display: each request passes through unchanged, and
 * whether it is seen depends on its position. A fixed box on the positive-degX side answers at
 * random, positions listed in trueThresholdMap defer to their own responder, and all other
 * positions follow one threshold cut-off. Each result repeats the request fields and adds the seen
 * flag, zero timestamps and any responder extras.
 */
package com.rendatia.ktvflib.test.adapter

import com.rendatia.ktvflib.core.config.VisualFieldTestTrialDisplayData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData
import kotlin.math.roundToInt
import kotlin.random.Random

class VisualFieldTestSimulationAdapter(
    val printProgress: Boolean = false,
    val trueThresholdDefault: Double = 30.0,
    val trueThresholdMap: Map<Pair<Int, Int>, VisualFieldTestResponder> = emptyMap(),
    val random: Random = Random(0),
) : VisualFieldTestAdapter {

    private var counter = 0

    /**
     * Bounds are strict on both axes, so (15.0, 0.0) is inside while (13.0, 0.0) and (15.0, 4.0)
     * are not; negative degX never matches.
     */
    private fun isBlindSpot(request: VisualFieldTestTrialDisplayData): Boolean =
        (request.degX > 13.0 && request.degX < 17.0 && request.degY > -4.0 && request.degY < 4.0)

    /**
     * Nothing is adjusted here: the display data repeats the request, so threshold and
     * requestThreshold are equal and the shown threshold is exactly the requested one.
     */
    override fun getPossibleTrial(request: VisualFieldTestTrialRequestData): VisualFieldTestTrialDisplayData =
        request.run {
            VisualFieldTestTrialDisplayData(
                degX = degX,
                degY = degY,
                threshold = threshold,
                requestThreshold = threshold,
                displayStimulusSize = displayStimulusSize,
                displayDurationNanos = displayDurationNanos,
                responseTimeoutNanos = responseTimeoutNanos,
                trialType = trialType,
                side = side
            )
        }

    /**
     * Checks run in order: the blind-spot box wins over trueThresholdMap, which wins over the
     * default. Map keys are rounded to whole degrees, as SimulationInput builds them, so (-0.9, 2.7)
     * looks up (-1, 3).
     * At a normal spot a stimulus is seen only when threshold < trueThresholdDefault, so 30.0
     * against the default 30.0 is not seen.
     */
    override fun displayTrial(request: VisualFieldTestTrialDisplayData): VisualFieldTestTrialResultData {
        counter++
        val response =
            if (isBlindSpot(request)) {
                // Blind spot
                VisualFieldTestResponder.Response(
                    seen = random.nextDouble() < 0.33,
                )
            } else if (Pair(request.degX.roundToInt(), request.degY.roundToInt()) in trueThresholdMap) {
                // Defect spot
                trueThresholdMap[Pair(request.degX.roundToInt(), request.degY.roundToInt())]!!
                    .respondTo(request)
            } else {
                // Normal spot
                VisualFieldTestResponder.Response(
                    seen = (request.threshold < trueThresholdDefault),
                )
            }

        // No real timing exists, so display, remove and timeout timestamps are zero and the
        // response timestamp is just the responder's response time, which is zero in both built-in
        // branches.
        val data = VisualFieldTestTrialResultData(
            degX = request.degX,
            degY = request.degY,
            seen = response.seen,
            threshold = request.threshold,
            requestThreshold = request.requestThreshold,
            displayStimulusSize = request.displayStimulusSize,
            displayARGB = request.displayARGB,
            displayTimestampNanos = 0L,
            removeTimestampNanos = 0L,
            responseTimestampNanos = 0L + response.responseTimeNanos,
            timeoutTimestampNanos = 0L,
            displayDurationNanos = request.displayDurationNanos,
            responseTimeoutNanos = request.responseTimeoutNanos,
            trialType = request.trialType,
            side = request.side,
            extras = response.extras,
        )
        if (printProgress) {
            // Prints one comma-separated line per trial: position, threshold, seen flag and trial
            // type.
            println("${data.degX}, ${data.degY}, ${data.threshold}, ${data.seen}, ${data.trialType}")
        }
        return data
    }
}
