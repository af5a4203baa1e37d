/*
 * Applies the quadrant rules to the strategy's point summaries on each call and returns a new list
 * in which only child entries can differ. A shifted child is rebuilt through
 * getPointSummaryFromPointData, so everything derived from its state follows the shift. The
 * shifted flag in each child's state is the only memory carried between calls.
 */
package com.rendatia.ktvflib.test.strategy

import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.test.VisualFieldTestQuadrantFieldState
import com.rendatia.ktvflib.test.strategy.VisualFieldTestStrategy.PointData
import com.rendatia.ktvflib.test.strategy.VisualFieldTestStrategy.PointSummary

/**
 * Quadrant growth pattern, the point-state twin of the quadrant growth in
 * VisualFieldTestQuadrantFieldState.
 *
 * The children of each quadrant parent stay disabled until the parent has terminated. Each child's
 * prior is then shifted once by the parent's estimate less its pretest, clamped to
 * [pointSummaryConfirmThresholdDelta, pointSummaryConfirmThreshold]. Points outside any quadrant
 * keep the enabled flag they came with.
 */
class VisualFieldTestQuadrantGrowthPattern(
    val pattern: VisualFieldTestPattern,
    val pointSummaryConfirmThreshold: Double,
    val pointSummaryConfirmThresholdDelta: Double,
    val getPointSummaryFromPointData: (PointData, Boolean) -> PointSummary
) : VisualFieldTestGrowthPattern {
    // Parent index to its children's indices; parents with no children are tested like any point.
    private val quadrantMap = VisualFieldTestQuadrantFieldState.getQuadrantMap(pattern)

    override fun adjustPointSummaries(summaries: List<PointSummary>): List<PointSummary> {
        // Every index in quadrantMap must exist in this copy, or the lookups below throw.
        val summariesList = summaries.toMutableList()
        quadrantMap.forEach { (parentIndex, childIndices) ->
            val parent = summariesList[parentIndex]
            childIndices.forEach { childIndex ->
                val child = summariesList[childIndex]
                // An unterminated parent disables its children on every call, even children that
                // were shifted earlier.
                summariesList[childIndex] = if (!parent.terminated) {
                    child.copy(enabled = false)
                } else if (!child.data.state.shifted) {
                    // Shifted once: the new state carries shifted = true, which later calls skip.
                    val shift = (parent.currentThresholdEstimate - parent.data.config.pretestInitialEstimate)
                        .coerceIn(pointSummaryConfirmThresholdDelta, pointSummaryConfirmThreshold)
                    // For example, estimate 28 less pretest 30 is -2; bounds of -5 and 5 keep it,
                    // and bounds of 0 and 5 raise it to 0. Delta must not exceed the threshold, or
                    // coerceIn throws.
                    getPointSummaryFromPointData(child.data.copy(state = child.data.state.copyWithShift(shift)), child.enabled)
                } else {
                    child
                }
            }
        }
        return summariesList
    }
}
