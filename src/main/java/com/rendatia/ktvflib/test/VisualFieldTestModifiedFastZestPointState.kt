/*
 * Extends the modified ZEST point state with its own stopping rule, judged from the point's
 * probability mass function q and its trial count. newInstance lets the base create successor
 * states of this same subclass, so the rule stays in force as trials accumulate. The report is
 * computed lazily, once per state object.
 */
package com.rendatia.ktvflib.test

import com.rendatia.ktvflib.test.stats.VisualFieldProbabilityMassFunction
import com.rendatia.ktvflib.test.strategy.VisualFieldTestPointTerminationCriteria

class VisualFieldTestModifiedFastZestPointState(pretest: Double,
                                                q: VisualFieldProbabilityMassFunction,
                                                numTrials: Int = 0) :
    VisualFieldTestModifiedZestPointState(pretest, q, numTrials) {

    override fun newInstance(pretest: Double,
                             q: VisualFieldProbabilityMassFunction,
                             numTrials: Int): VisualFieldTestModifiedZestPointState =
        VisualFieldTestModifiedFastZestPointState(pretest, q, numTrials)

    /**
     * The string records trial count, mean, stdev, both tail masses, the iqr and the i95r, whether
     * or not the point stops.
     */
    override val terminationReport: VisualFieldTestPointTerminationCriteria.TerminationReport by lazy {
        val mean = q.mean
        val stdev = q.stdev
        // 27.99 and 5.01 sit just inside 28 and 5, matching the p(>=28) and p(<=5) labels below.
        val rightTail = q.getRightTailGreaterEqual(27.99)
        val leftTail = q.getLeftTailLessEqual(5.01)
        val nTrials = numTrials
        val str = "trials=$nTrials; " +
                "mean=${"%.2f".format(mean)}; " +
                "stdev=${"%.2f".format(stdev)}; " +
                "p(>=28)=${"%.2f".format(rightTail)}; " +
                "p(<=5)=${"%.2f".format(leftTail)}; " +
                "iqr=(${"%.2f".format(q.iqr.first)},${"%.2f".format(q.iqr.second)}); " +
                "i95r=(${"%.2f".format(q.i95r.first)},${"%.2f".format(q.i95r.second)})"
        // Checks run in order: two trials or fewer never stop; then mass above 0.70 at or above
        // 28, or above 0.80 at or below 5, stops; otherwise stdev must fall below a limit that
        // loosens as trials grow.
        when {
            nTrials <= 2 -> VisualFieldTestPointTerminationCriteria.TerminationReport(false, str)
            rightTail > 0.70 -> VisualFieldTestPointTerminationCriteria.TerminationReport(true, str)
            leftTail > 0.80 -> VisualFieldTestPointTerminationCriteria.TerminationReport(true, str)
            // Example: at 4 trials the limit is 4.0, so stdev 3.6 stops and 4.2 continues; from 8
            // trials any stdev under 13.5 stops.
            stdev < when {
                nTrials <= 3 -> 3.0
                nTrials <= 5 -> 4.0
                nTrials <= 7 -> 5.0
                else -> 13.5
            } -> VisualFieldTestPointTerminationCriteria.TerminationReport(true, str)
            else -> VisualFieldTestPointTerminationCriteria.TerminationReport(false, str)
        }
    }
}
