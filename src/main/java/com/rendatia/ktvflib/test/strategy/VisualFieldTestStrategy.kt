/*
 * Runs a visual field test one trial at a time, with a subclass supplying per-point summaries and
 * choosing the next request. prepareOneTrial copies each summary's point data back into pointData,
 * asks for the next request and computes progress. doOneTrial shows that request through the
 * adapter, stores the possibly modified result in trials and folds it into that point's state. A
 * caller is expected to pass the nextTrial from prepareOneTrial into doOneTrial; a null request
 * ends the run.
 */
package com.rendatia.ktvflib.test.strategy

import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData
import com.rendatia.ktvflib.test.adapter.VisualFieldTestAdapter
import kotlin.math.max
import kotlin.random.Random

abstract class VisualFieldTestStrategy(
    pointData: List<PointData>, private val testAdapter: VisualFieldTestAdapter,
    protected val random: Random = Random(0)
): VisualFieldTestStrategyInterface {
    /**
     * Mutable copy so entries can be replaced by position; summary order and config.index both
     * address this list.
     */
    protected val pointData = pointData.toMutableList()

    abstract fun getNextTrialRequest(summaries: List<PointSummary>): TrialRequest?

    abstract fun getVisualFieldPointSummaries(): List<PointSummary>

    /**
     * Every stored result in display order; onTrialResult receives the new result's position here.
     */
    protected val trials = mutableListOf<VisualFieldTestTrialResultData>()

    data class PointData(
        val config: VisualFieldTestPointConfig,
        val state: VisualFieldTestPointState
    )

    data class PointSummary(
        val data: PointData,
        val currentThresholdEstimate: Double,
        val nextTrialThreshold: Double,
        // Whether no further trials will be needed
        val terminated: Boolean,
        // Whether the point is enabled
        val enabled: Boolean,
        val extras: Map<String, Any> = mapOf()
    )

    data class TrialRequest(
        val request: VisualFieldTestTrialRequestData,
        val config: VisualFieldTestPointConfig
    )

    data class NextTrialReport(
        val nextTrial: TrialRequest?,
        val progress: Double
    )

    data class StatusReport(
        val isRunning: Boolean,
        val results: List<VisualFieldTestTrialResultData>,
        val suggestedSleepNanos: Long
    )

    /**
     * Hook applied before the result is stored, reported or folded into point state.
     */
    protected open fun modifyTrialResultData(
        trial: VisualFieldTestTrialResultData,
    ): VisualFieldTestTrialResultData = trial

    protected open fun onTrialResult(
        index: Int,
        result: VisualFieldTestTrialResultData,
        config: VisualFieldTestPointConfig,
    ) {

    }

    override fun prepareOneTrial(): NextTrialReport {
        val summaries = getVisualFieldPointSummaries()

        // Summaries must line up index for index with pointData, otherwise an
        // IllegalArgumentException is thrown.
        require(summaries.size == pointData.size)

        summaries.forEachIndexed { index, summary ->
            pointData[index] = summary.data
        }

        return NextTrialReport(
            getNextTrialRequest(summaries),
            if (summaries.isEmpty()) 0.0
            else summaries.map { summary ->
                if (summary.terminated) 1.0 / summaries.size
                else (summary.data.state.trials.size * 1.0 /
                        max(5, summary.data.state.trials.size + 1)
                        / summaries.size)
            }.sum()
        )
    }

    override fun doOneTrial(next: TrialRequest?): StatusReport {
        return next?.let {
            val trialRequest = it.request
            val config = it.config

            // The adapter turns the request into a displayable trial, then shows it and returns
            // the result.
            val trialData = testAdapter.getPossibleTrial(trialRequest)
            val trialResult = testAdapter.displayTrial(trialData)

            val modifiedTrialResult = modifyTrialResultData(trialResult)
            trials += modifiedTrialResult
            onTrialResult(trials.lastIndex, modifiedTrialResult, config)

            // A negative index leaves pointData untouched.
            if (config.index >= 0) {
                pointData[config.index] = PointData(
                    config,
                    pointData[config.index].state.copyWithTrial(modifiedTrialResult)
                )
            }

            // The suggested sleep is 0.4 s after a seen stimulus, plus 0.2 s when the random draw
            // exceeds 0.75, and 0 when the stimulus was not seen. With the default seed, the draws
            // repeat from run to run.
            StatusReport(
                true, listOf(modifiedTrialResult),
                if (modifiedTrialResult.seen)
                    400_000_000L + if (random.nextDouble() > 0.75) 200_000_000L else 0L
                else 0L
            )
        } ?: StatusReport(false, emptyList(), 0)
    }
}
