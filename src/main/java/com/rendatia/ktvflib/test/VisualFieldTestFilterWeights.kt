/*
 * PLACEHOLDER DATA for VisualFieldTestRandomFieldState.createRetest, not fitted filters.
 * FILTER_WEIGHTS_<pattern> is an N x N spatial filter over the pattern's N output points in
 * template id order, computed here as a neighbourhood mean: row i averages point i with its grid
 * neighbours (up to one diagonal step away), leaving blind spots out; a blind spot's row keeps
 * its own value. Replace with the fitted filter weights.
 */
package com.rendatia.ktvflib.test

import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.test.strategy.getVisualFieldTestPointsForStrategy
import kotlin.math.hypot

/**
 * Each matrix is built when this file's top-level values are first initialised.
 */
internal val FILTER_WEIGHTS_P24D2: List<List<Double>> = neighbourhoodMeanWeights(VisualFieldTestPattern.P24D2)
internal val FILTER_WEIGHTS_P10D2: List<List<Double>> = neighbourhoodMeanWeights(VisualFieldTestPattern.P10D2)
internal val FILTER_WEIGHTS_P30D2: List<List<Double>> = neighbourhoodMeanWeights(VisualFieldTestPattern.P30D2)

private fun neighbourhoodMeanWeights(pattern: VisualFieldTestPattern): List<List<Double>> {
    val points = getVisualFieldTestPointsForStrategy(0.0, pattern, VisualFieldTestSide.RIGHT, "STANDARD")
        .filter { it.isOutput }
    val distance = { i: Int, j: Int -> hypot(points[i].degX - points[j].degX, points[i].degY - points[j].degY) }
    // gridStep is the shortest distance between any two output points. A reach of 1.5 steps takes
    // in diagonal neighbours at about 1.41 steps but not the next ring at 2. minOf needs at least
    // two points.
    val gridStep = points.indices.minOf { i -> points.indices.filter { it != i }.minOf { j -> distance(i, j) } }
    return points.indices.map { i ->
        val near = points.indices.map { j ->
            if (points[i].isBlindspot) i == j else !points[j].isBlindspot && distance(i, j) <= gridStep * 1.5
        }
        // Each marked entry gets 1/count, so every row sums to 1. For example, a point with eight
        // open neighbours gets 1/9 across nine entries, and a blind spot's row gets 1.0 on its
        // diagonal.
        near.map { if (it) 1.0 / near.count { n -> n } else 0.0 }
    }
}
