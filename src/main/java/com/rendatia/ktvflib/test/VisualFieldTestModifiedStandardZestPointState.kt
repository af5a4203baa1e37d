/*
 * Decides when a visual field test point run with a modified ZEST procedure should stop, from the
 * current probability mass function over thresholds and the trial count. It plugs into the base
 * state, which builds a new instance after each trial through newInstance, so this termination
 * rule stays with every updated state. The report is computed lazily, once per immutable state.
 */
package com.rendatia.ktvflib.test

import com.rendatia.ktvflib.test.stats.VisualFieldProbabilityMassFunction
import com.rendatia.ktvflib.test.strategy.VisualFieldTestPointTerminationCriteria

class VisualFieldTestModifiedStandardZestPointState constructor(
    pretest: Double,
    q: VisualFieldProbabilityMassFunction,
    numTrials: Int = 0
): VisualFieldTestModifiedZestPointState(pretest, q, numTrials) {

    /**
     * Branches are checked in order, so the rule is: never stop before the third trial, then stop
     * early on a strong tail, then compare the stdev with a limit picked by trial count.
     */
    override val terminationReport by lazy {
        val stdev = q.stdev
        // These are the tail masses at or above 32.99 and at or below 1.01, reported as p(>=33)
        // and p(<=1).
        val rt = q.getRightTailGreaterEqual(32.99)
        val lt = q.getLeftTailLessEqual(1.01)
        val trials = numTrials
        val status = "trials = $trials; mean=${String.format("%.2f", q.mean)}; stdev=${String.format("%.2f", stdev)}; p(>=33)=${String.format("%.2f", rt)}; p(<=1)=${String.format("%.2f", lt)}; iqr=(${String.format("%.2f", q.iqr.first)},${String.format("%.2f", q.iqr.second)}); i95r=(${String.format("%.2f", q.i95r.first)},${String.format("%.2f", q.i95r.second)})"
        // Otherwise stop once the stdev falls below a limit that grows with the number of trials
        if (numTrials <= 2) {
            // With two or fewer trials the result is always false, even when a tail is already
            // strong.
            VisualFieldTestPointTerminationCriteria.TerminationReport(false, status)
        } else if (rt > 0.7) {
            VisualFieldTestPointTerminationCriteria.TerminationReport(true, status)
        } else if (lt > 0.8) {
            VisualFieldTestPointTerminationCriteria.TerminationReport(true, status)
        } else if (trials <= 3) {
            if (stdev < 2.0) {
                VisualFieldTestPointTerminationCriteria.TerminationReport(true, status)
            } else {
                VisualFieldTestPointTerminationCriteria.TerminationReport(false, status)
            }
        } else if (trials <= 5) {
            if (stdev < 2.5) {
                VisualFieldTestPointTerminationCriteria.TerminationReport(true, status)
            } else {
                VisualFieldTestPointTerminationCriteria.TerminationReport(false, status)
            }
        } else if (trials <= 7) {
            if (stdev < 3.0) {
                VisualFieldTestPointTerminationCriteria.TerminationReport(true, status)
            } else {
                VisualFieldTestPointTerminationCriteria.TerminationReport(false, status)
            }
        } else {
            if (stdev < 13.5) {
                VisualFieldTestPointTerminationCriteria.TerminationReport(true, status)
            } else {
                VisualFieldTestPointTerminationCriteria.TerminationReport(false, status)
            }
        }
    }

    /**
     * Returning this subclass keeps the same termination rule through addTrialResult and
     * shiftPretest.
     */
    override fun newInstance(
        pretest: Double,
        q: VisualFieldProbabilityMassFunction,
        numTrials: Int
    ): VisualFieldTestModifiedZestPointState {
        return VisualFieldTestModifiedStandardZestPointState(pretest, q, numTrials)
    }
}
