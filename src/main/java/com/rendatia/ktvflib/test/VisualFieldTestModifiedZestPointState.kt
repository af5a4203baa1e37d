/*
 * Holds the state of one test point for a modified ZEST procedure: a pretest value, a probability
 * mass function over thresholds and a trial count. Each seen or unseen result multiplies the
 * function by a likelihood and produces a new state through the abstract newInstance, so states
 * are never changed in place. Subclasses supply the termination report, which drives isTerminated
 * and status.
 */
package com.rendatia.ktvflib.test

import com.rendatia.ktvflib.test.stats.VisualFieldProbabilityMassFunction
import com.rendatia.ktvflib.test.stats.VisualFieldPsychometricFunctionWrapper
import com.rendatia.ktvflib.test.stats.ramp
import com.rendatia.ktvflib.test.strategy.VisualFieldTestPointTerminationCriteria

abstract class VisualFieldTestModifiedZestPointState constructor(
    override val pretest: Double,
    val q: VisualFieldProbabilityMassFunction,
    val numTrials: Int = 0
): VisualFieldTestGraphPointState() {

    /**
     * The first trial is presented at the pretest, and every later one at the current mean.
     */
    override val nextTrialThreshold: Double by lazy {
        if (numTrials == 0) {
            pretest
        } else {
            q.mean
        }
    }

    /**
     * Lazy access means the abstract report is only read after the subclass has been constructed.
     */
    override val isTerminated: Boolean by lazy { terminationReport.isTerminated }
    override val estimate: Double by lazy { q.mean }
    override val status: String by lazy { terminationReport.message }

    protected abstract val terminationReport: VisualFieldTestPointTerminationCriteria.TerminationReport

    /**
     * The likelihood shape is a ramp of x scaled by -1/4, with the two 0.05 arguments passed to
     * the wrapper.
     */
    private val psi = VisualFieldPsychometricFunctionWrapper(
        { x -> ramp(x * -1.0 / 4.0) },
        0.05, 0.05
    )

    /**
     * The likelihood of the response is evaluated at every grid point of q and multiplied into q,
     * keeping the same grid bounds.
     */
    override fun addTrialResult(trialSeen: Boolean, trialThreshold: Double): VisualFieldTestModifiedZestPointState {
        return newInstance(
            pretest,
            q.times(VisualFieldProbabilityMassFunction(q.xStart, q.xStop, q.xSequence.map { x -> psi.p(trialSeen, trialThreshold, x) }.toList())),
            numTrials + 1,
        )
    }

    /**
     * Only the pretest moves. q and the count are kept, so the shift changes the next threshold
     * only while numTrials is 0.
     */
    override fun shiftPretest(offset: Double): VisualFieldTestModifiedZestPointState {
        return newInstance(pretest + offset, q, numTrials)
    }

    abstract fun newInstance(pretest: Double, q: VisualFieldProbabilityMassFunction, numTrials: Int): VisualFieldTestModifiedZestPointState
}
