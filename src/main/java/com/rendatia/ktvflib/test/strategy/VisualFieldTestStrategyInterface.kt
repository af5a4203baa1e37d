/*
 * Contract for driving a strategy: prepareOneTrial yields the next request and progress, then
 * doOneTrial runs it and reports status.
 */
package com.rendatia.ktvflib.test.strategy

import com.rendatia.ktvflib.core.config.VisualFieldTestResult

interface VisualFieldTestStrategyInterface {
    val visualFieldTestResult: VisualFieldTestResult

    fun prepareOneTrial(): VisualFieldTestStrategy.NextTrialReport
    fun doOneTrial(next: VisualFieldTestStrategy.TrialRequest?): VisualFieldTestStrategy.StatusReport
}
