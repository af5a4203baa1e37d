/*
 * Defines the two steps of a trial: a request is first turned into a displayable trial, and
 * displaying that trial produces its result.
 */
package com.rendatia.ktvflib.test.adapter

import com.rendatia.ktvflib.core.config.VisualFieldTestTrialDisplayData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData

interface VisualFieldTestAdapter {
    fun getPossibleTrial(request: VisualFieldTestTrialRequestData): VisualFieldTestTrialDisplayData
    fun displayTrial(request: VisualFieldTestTrialDisplayData): VisualFieldTestTrialResultData
}
