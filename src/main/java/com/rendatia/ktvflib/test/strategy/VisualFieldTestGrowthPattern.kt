/*
 * Contract for a step that takes the list of point summaries and returns an adjusted list.
 */
package com.rendatia.ktvflib.test.strategy

interface VisualFieldTestGrowthPattern {
    fun adjustPointSummaries(summaries: List<VisualFieldTestStrategy.PointSummary>): List<VisualFieldTestStrategy.PointSummary>
}
