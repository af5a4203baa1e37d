/*
 * Declares per-point test state: adding a trial result or shifting the pretest returns a state,
 * from which the next threshold, estimate and status are read.
 */
package com.rendatia.ktvflib.test

abstract class VisualFieldTestGraphPointState {

    abstract val isTerminated: Boolean

    abstract fun addTrialResult(trialSeen: Boolean, trialThreshold: Double): VisualFieldTestGraphPointState

    abstract fun shiftPretest(offset: Double): VisualFieldTestGraphPointState

    abstract val pretest: Double

    abstract val nextTrialThreshold: Double

    abstract val status: String

    abstract val estimate: Double
}
