/*
 * Holds a reliability check point as an immutable state, where each trial result produces a new
 * instance with updated seen and total counts. The point reports itself terminated once any trial
 * is recorded, and its threshold and estimate stay at the pretest value.
 */
package com.rendatia.ktvflib.test

/**
 * Reliability check point: counts seen trials and is terminated after the first trial.
 */
class VisualFieldTestReliabilityPointState(override val pretest: Double,
                                           val seenCount: Int = 0,
                                           val totalCount: Int = 0) : VisualFieldTestGraphPointState() {
    override val nextTrialThreshold = pretest
    override val estimate = pretest
    override val isTerminated get() = totalCount > 0
    override val status get() = ""

    /**
     * The trial threshold is ignored; only whether the trial was seen is counted, so one seen
     * trial gives seenCount 1, totalCount 1.
     */
    override fun addTrialResult(trialSeen: Boolean, trialThreshold: Double): VisualFieldTestReliabilityPointState {
        return VisualFieldTestReliabilityPointState(pretest,
                seenCount + (if (trialSeen) 1 else 0),
                totalCount + 1)
    }

    override fun shiftPretest(offset: Double): VisualFieldTestReliabilityPointState {
        // Has no effect
        return this
    }
}
