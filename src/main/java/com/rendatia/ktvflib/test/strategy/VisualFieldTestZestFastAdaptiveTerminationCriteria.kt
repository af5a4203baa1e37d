/*
 * Applies the same three stopping tests per point, but with fixed stdev thresholds chosen by trial
 * count and by whether the point's state is shifted. Checks start only after minNumberOfTrials
 * trials, and the report's reason is always empty.
 */
package com.rendatia.ktvflib.test.strategy

class VisualFieldTestZestFastAdaptiveTerminationCriteria(
        val minNumberOfTrials: Int,
        val lowDbCutoff: Double,
        val lowDbCutoffProb: Double,
        val highDbCutoff: Double,
        val highDbCutoffProb: Double
) : VisualFieldTestPointTerminationCriteria {
    override fun isTerminated(data: VisualFieldTestStrategy.PointData): VisualFieldTestPointTerminationCriteria.TerminationReport =
        VisualFieldTestPointTerminationCriteria.TerminationReport(isTerminatedByRules(data), "")

    private fun isTerminatedByRules(data: VisualFieldTestStrategy.PointData): Boolean {
        val state = data.state
        if (state.trials.size < minNumberOfTrials) return false
        //adaptive stdev stop criteria
        if (!state.shifted) {
            //in origin stage
            if (state.q.stdev < adaptiveStdevCutoff(state.trials.size)) return true
        } else {
            //in fast stage
            if (state.q.stdev < adaptiveStdevCutoffFast(state.trials.size)) return true
        }
        //High db cut off
        if (state.q.cdf { it >= highDbCutoff } >= highDbCutoffProb) return true
        //Low db cut off
        return (state.q.cdf { it <= lowDbCutoff } >= lowDbCutoffProb)
    }

    /**
     * Bands are inclusive and only rise with trial count, e.g. 5 trials gets 2.0 and 8 gets 3.5,
     * so stopping grows easier.
     */
    private fun adaptiveStdevCutoff(numTrials: Int) =
            if (numTrials <= 3)
                1.5
            else if (numTrials <= 5)
                2.0
            else if (numTrials <= 7)
                2.5
            else
                3.5

    /**
     * Each band is looser than its unshifted counterpart, e.g. 8 or more trials allows 6.0 instead
     * of 3.5.
     */
    private fun adaptiveStdevCutoffFast(numTrials: Int) =
            if (numTrials <= 3)
                2.5
            else if (numTrials <= 5)
                3.0
            else if (numTrials <= 7)
                4.5
            else
                6.0
}
