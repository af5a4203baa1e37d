/*
 * Decides whether testing at one point may stop, using its trial count and the distribution q in
 * its state. Nothing stops before minNumberOfTrials trials; after that, any one of three tests
 * suffices, and the report's reason is always empty.
 */
package com.rendatia.ktvflib.test.strategy

class VisualFieldTestZestAdpativeTerminationCriteria(
        val minNumberOfTrials: Int,
        val lowDbCutoff: Double,
        val lowDbCutoffProb: Double,
        val highDbCutoff: Double,
        val highDbCutoffProb: Double,
        val adaptiveStdevCutoff: (Int) -> Double
) : VisualFieldTestPointTerminationCriteria {
    override fun isTerminated(data: VisualFieldTestStrategy.PointData): VisualFieldTestPointTerminationCriteria.TerminationReport =
        VisualFieldTestPointTerminationCriteria.TerminationReport(isTerminatedByRules(data), "")

    private fun isTerminatedByRules(data: VisualFieldTestStrategy.PointData): Boolean {
        val state = data.state
        if (state.trials.size < minNumberOfTrials) return false
        //adaptive stdev stop criteria
        if (state.q.stdev < adaptiveStdevCutoff(state.trials.size)) return true
        //High db cut off
        if (state.q.cdf { it >= highDbCutoff } >= highDbCutoffProb) return true
        //Low db cut off
        return (state.q.cdf { it <= lowDbCutoff } >= lowDbCutoffProb)
    }
}
