/*
 * Declares the contract for a whole visual field test. addTrialResult takes a result for one point
 * and returns a field state, nextTrial names the next request, and pointConfigs, progress and
 * summaries describe the run until isTerminated.
 */
package com.rendatia.ktvflib.test

import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestPointResultSummary
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData

abstract class VisualFieldTestGraphFieldState {

    abstract val isTerminated: Boolean

    abstract val pointConfigs: List<VisualFieldTestPointConfig>

    abstract val progress: Double

    abstract fun addTrialResult(trial: VisualFieldTestTrialResultData, pointIndex: Int): VisualFieldTestGraphFieldState

    /**
     * The Int pairs the request with a point index, the same kind that addTrialResult takes.
     */
    abstract val nextTrial: Pair<VisualFieldTestTrialRequestData, Int>
    abstract val summaries: List<VisualFieldTestPointResultSummary>
}
