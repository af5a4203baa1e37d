package com.rendatia.ktvflib.core.config

import java.util.UUID

/**
 * To store all data got from a visual field test.
 */
data class VisualFieldTestResult(
    val uuid: String = UUID.randomUUID().toString(), // A simple uuid
    val isTerminated: Boolean, // Indicate whether the test is terminated correctly
    val falsePositiveCatch: Int = 0,
    val falsePositiveTotal: Int = 0,
    val falseNegativeCatch: Int = 0,
    val falseNegativeTotal: Int = 0,
    val fixationLossCatch: Int = 0,
    val fixationLossTotal: Int = 0,
    val durationNanos: Long = 0,
    val startTimestampMillis: Long = 0,
    val stopTimestampMillis: Long = 0,
    val thresholds: List<Double>,
    val pointSummaries: List<VisualFieldTestPointResultSummary>,
    val trials: List<VisualFieldTestTrialResultData>
) {
    /**
     * Counted once at construction, so trials added to the mutable list later leave this stale.
     * Being outside the constructor, it is left out of equals and hashCode.
     */
    val numTrials: Int = trials.count() // Number of trials presented
}
