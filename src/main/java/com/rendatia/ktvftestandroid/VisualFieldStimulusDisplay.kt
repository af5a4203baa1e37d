/*
 * Declares a display that accepts trial stimuli and, on each drain call, returns a list of trial
 * result data.
 */
package com.rendatia.ktvftestandroid

import com.rendatia.ktvflib.core.config.VisualFieldTestTrialDisplayData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData

interface VisualFieldStimulusDisplay {
    fun addDisplayStimuli(stimulus: VisualFieldTestTrialDisplayData)
    fun drainExpiredStimuli(): List<VisualFieldTestTrialResultData>
}
