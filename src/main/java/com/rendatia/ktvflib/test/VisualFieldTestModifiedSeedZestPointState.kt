/*
 * Gives the seed variant of the modified ZEST point state its stopping rule, read from q and the
 * trial count, plus a newInstance that keeps successors of this subclass. The checks follow the
 * fast variant's order but use tails at 33 and 1 and about half its stdev limits for three to
 * seven trials, so early stops need a tighter distribution.
 */
package com.rendatia.ktvflib.test

import com.rendatia.ktvflib.test.stats.VisualFieldProbabilityMassFunction
import com.rendatia.ktvflib.test.strategy.VisualFieldTestPointTerminationCriteria

class VisualFieldTestModifiedSeedZestPointState(pretest: Double,
                                                q: VisualFieldProbabilityMassFunction,
                                                numTrials: Int = 0) :
    VisualFieldTestModifiedZestPointState(pretest, q, numTrials) {

    override val terminationReport: VisualFieldTestPointTerminationCriteria.TerminationReport by lazy {
        val mean = q.mean
        val stdev = q.stdev
        // 32.99 and 1.01 sit just inside 33 and 1, matching the p(>=33) and p(<=1) labels in the
        // string.
        val rightTail = q.getRightTailGreaterEqual(32.99)
        val leftTail = q.getLeftTailLessEqual(1.01)
        val nTrials = numTrials
        val str = "trials = $nTrials; mean=${"%.2f".format(mean)}; " +
                "stdev=${"%.2f".format(stdev)}; " +
                "p(>=33)=${"%.2f".format(rightTail)}; " +
                "p(<=1)=${"%.2f".format(leftTail)}; " +
                "iqr=(${"%.2f".format(q.iqr.first)},${"%.2f".format(q.iqr.second)}); " +
                "i95r=(${"%.2f".format(q.i95r.first)},${"%.2f".format(q.i95r.second)})"
        // Two trials or fewer never stop; tail checks come next, then the stdev limit.
        when {
            nTrials <= 2 -> VisualFieldTestPointTerminationCriteria.TerminationReport(false, str)
            rightTail > 0.70 -> VisualFieldTestPointTerminationCriteria.TerminationReport(true, str)
            leftTail > 0.80 -> VisualFieldTestPointTerminationCriteria.TerminationReport(true, str)
            // Example: at 5 trials stdev 1.8 stops but 2.4 does not; at 6 or 7 trials the limit is
            // 2.5, and from 8 trials it jumps to 13.5.
            stdev < when {
                nTrials <= 3 -> 1.5
                nTrials <= 5 -> 2.0
                nTrials <= 7 -> 2.5
                else -> 13.5
            } -> VisualFieldTestPointTerminationCriteria.TerminationReport(true, str)
            else -> VisualFieldTestPointTerminationCriteria.TerminationReport(false, str)
        }
    }

    /**
     * Returning this subclass keeps the seed stopping rule on states the base creates through this
     * factory.
     */
    override fun newInstance(pretest: Double,
                             q: VisualFieldProbabilityMassFunction,
                             numTrials: Int): VisualFieldTestModifiedZestPointState =
        VisualFieldTestModifiedSeedZestPointState(pretest, q, numTrials)
}
