/*
 * Decides whether testing at one point may stop. The checks run in order: a minimum trial count,
 * then a stdev limit on state.q that loosens as trials accumulate, then the mass of q above
 * highDbCutoff or below lowDbCutoff. The first check that fires returns a true report with its
 * reason. Otherwise the false report lists the current statistics. Once state.shifted is set,
 * fastTerminationDbOffset replaces standardTerminationDbOffset.
 */
package com.rendatia.ktvflib.test.strategy

/**
 * adaptive stdev termination condition controlled by 2 offset parameters.
 */
class VisualFieldTestAdaptiveTerminationCriteria(
    val minNumberOfTrials: Int,
    val lowDbCutoff: Double,
    val lowDbCutoffProb: Double,
    val highDbCutoff: Double,
    val highDbCutoffProb: Double,
    val standardTerminationDbOffset: Double,
    val fastTerminationDbOffset: Double
): VisualFieldTestPointTerminationCriteria {
    override fun isTerminated(data: VisualFieldTestStrategy.PointData): VisualFieldTestPointTerminationCriteria.TerminationReport {
        val state = data.state
        // No later check runs below the minimum, so the point cannot stop here however small stdev
        // or however large a tail is.
        if(state.trials.size < minNumberOfTrials) return VisualFieldTestPointTerminationCriteria.TerminationReport(false, "Has not reached $minNumberOfTrials trials.")
        val stdev = state.q.stdev
        if(!state.shifted) {
            if(stdev < adaptiveStdevCutoff(state.trials.size, standardTerminationDbOffset)) return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "stdev = $stdev reached standard threshold.")
        } else {
            if(stdev < adaptiveStdevCutoff(state.trials.size, fastTerminationDbOffset)) return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "stdev = $stdev reached fast threshold.")
        }
        val currentColumnHighDbProb = state.q.getRightTailGreaterEqual(highDbCutoff - 0.01)
        if(currentColumnHighDbProb >= highDbCutoffProb) return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "P(T>=$highDbCutoff) = $currentColumnHighDbProb reached $highDbCutoffProb threshold.")
        val currentColumnLowDbProb = state.q.getLeftTailLessEqual(lowDbCutoff + 0.01)
        if(currentColumnLowDbProb >= lowDbCutoffProb) return VisualFieldTestPointTerminationCriteria.TerminationReport(true, "P(T<=$lowDbCutoff) = $currentColumnLowDbProb reached $lowDbCutoffProb threshold.")
        return VisualFieldTestPointTerminationCriteria.TerminationReport(false, "stdev = $stdev; P(T>=$highDbCutoff) = $currentColumnHighDbProb; P(T<=$lowDbCutoff) = $currentColumnLowDbProb")
    }

    /**
     * Stdev cutoff that grows with the number of trials, shifted by offset.
     */
    private fun adaptiveStdevCutoff(numTrials: Int, offset: Double): Double {
        // For example, 6 trials with offset 0.5 give 2.5 + 0.5 = 3.0. Any count above 7 gets 3.5
        // plus the offset.
        return offset + when {
            numTrials <= 3 -> 1.5
            numTrials <= 5 -> 2.0
            numTrials <= 7 -> 2.5
            else -> 3.5
        }
    }
}
