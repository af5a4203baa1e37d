/*
 * Stops testing at one point using reversals and an error-related factor built from the spread of
 * qNormal or qAbnormal and the mode of q. Immediate stops come first: a seen stimulus at or above
 * the high cutoff, an unseen one at or below the low cutoff, or reaching the standard reversal
 * target (the fast target once shifted). Only after minimum counts of seen trials and reversals
 * are met are the factors compared with erfThreshold.
 */
package com.rendatia.ktvflib.test.strategy

import kotlin.math.sqrt

class VisualFieldTestErrorRelatedFactorTerminationCriteria(
    val targetStandardNumberOfReversals: Int,
    val targetFastNumberOfReversals: Int,
    val minNumberOfReversals: Int,
    val erfThreshold: Double,
    val minNumberOfPositiveTrials: Int
): VisualFieldTestPointTerminationCriteria {
    override fun isTerminated(data: VisualFieldTestStrategy.PointData): VisualFieldTestPointTerminationCriteria.TerminationReport {
        // Only currentRegularTrials are examined, and both cutoffs come from data.config rather
        // than from this class.
        if(data.state.currentRegularTrials.any { it.threshold >= data.config.highDbCutoff && it.seen }) return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "${data.config.highDbCutoff} seen.")
        if(data.state.currentRegularTrials.any { it.threshold <= data.config.lowDbCutoff && !it.seen }) return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "${data.config.lowDbCutoff} not seen.")
        if(!data.state.shifted) {
            if(data.state.numberOfReversals >= targetStandardNumberOfReversals) return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "${data.state.numberOfReversals} reversals reached.")
        } else {
            if(data.state.numberOfReversals >= targetFastNumberOfReversals) return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "${data.state.numberOfReversals} reversals reached.")
        }
        // These minimums gate only the factor checks. The earlier rules can stop the point before
        // either minimum is met.
        val positiveCount = data.state.currentRegularTrials.filter { it.seen }.count()
        if(positiveCount < minNumberOfPositiveTrials) return VisualFieldTestPointTerminationCriteria.TerminationReport(false, "Has not reached $minNumberOfPositiveTrials positive trial(s).")
        if(data.state.numberOfReversals < minNumberOfReversals) return VisualFieldTestPointTerminationCriteria.TerminationReport(false, "Has not reached $minNumberOfReversals reversal(s).")
        // The factor is the standard deviation plus 0.19, minus a fixed multiple of q's mode. A
        // higher mode therefore lowers the factor and makes a stop against erfThreshold easier.
        val erfNormal = sqrt(data.state.qNormal.variance) + 0.19 - data.state.q.mode * 0.04285714285714286
        if(erfNormal < erfThreshold) return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "erfNormal = $erfNormal reached.")
        val erfAbnormal = sqrt(data.state.qAbnormal.variance) + 0.19 - data.state.q.mode * 0.04285714285714286
        if(erfAbnormal < erfThreshold) return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "erfAbnormal = $erfAbnormal reached.")
        return VisualFieldTestPointTerminationCriteria.TerminationReport(false, "erfNormal = $erfNormal; erfAbnormal = $erfAbnormal; ${data.state.numberOfReversals} reversals.")
    }
}
