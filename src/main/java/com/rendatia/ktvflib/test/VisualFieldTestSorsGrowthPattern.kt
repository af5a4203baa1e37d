/*
 * Adjusts per-point summaries of a 24-2 visual field test that follows a fixed point sequence.
 * Points terminated in sequence order feed a linear model that shifts the prior of every
 * unterminated point. Then the next few output points are enabled. The companion lazily builds one
 * weight matrix per count of terminated points, and the caller's function rebuilds each summary
 * from the shifted data.
 */
package com.rendatia.ktvflib.test

import com.google.gson.Gson
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.test.strategy.VisualFieldTestGrowthPattern
import com.rendatia.ktvflib.test.strategy.VisualFieldTestStrategy.PointData
import com.rendatia.ktvflib.test.strategy.VisualFieldTestStrategy.PointSummary
import org.jetbrains.kotlinx.multik.api.linalg.dot
import org.jetbrains.kotlinx.multik.api.mk
import org.jetbrains.kotlinx.multik.api.ndarray
import org.jetbrains.kotlinx.multik.api.zeros
import org.jetbrains.kotlinx.multik.ndarray.data.D2
import org.jetbrains.kotlinx.multik.ndarray.data.NDArray
import org.jetbrains.kotlinx.multik.ndarray.data.set
import org.jetbrains.kotlinx.multik.ndarray.operations.toList

/**
 * SORS growth pattern.
 *
 * As this algorithm follows a fixed sequence of points, the constructor must be provided with the pattern of
 * points being tested; currently only 24-2 is supported.
 */
class VisualFieldTestSorsGrowthPattern(
    val pointPattern: VisualFieldTestPattern,
    val getPointSummaryFromPointData: (PointData, PointEnabled: Boolean) -> PointSummary,
    val poolSize: Int = 4
) : VisualFieldTestGrowthPattern {
    companion object {

        // One 54 x n weight matrix for each number n = 1..52 of terminated points.
        private val weights: List<NDArray<Float, D2>> by lazy {
            // Entry i of the parsed JSON needs at least 54 rows of at least i+1 values, or the
            // copy loop below fails on indexing.
            val tmpWeights = Gson().fromJson(SORS_WEIGHTS_JSON, Array<Array<FloatArray>>::class.java)
            // Index n-1 holds the 54 x n matrix, so three terminated points use weights[2], which
            // is 54 x 3.
            val modelWeights = (1..52).map { numCols -> mk.zeros<Float>(54, numCols) }
            for (i in modelWeights.indices) {
                for (row in 0 until modelWeights[i].shape[0]) {
                    for (col in 0 until modelWeights[i].shape[1]) {
                        modelWeights[i][row, col] = tmpWeights[i][row][col]
                    }
                }
            }
            modelWeights
        }
    }

    override fun adjustPointSummaries(summaries: List<PointSummary>): List<PointSummary> {
        return when (pointPattern) {
            VisualFieldTestPattern.P24D2 -> adjustPointSummariesP24D2(summaries)
            else -> throw NotImplementedError()
        }
    }

    private fun adjustPointSummariesP24D2(summaries: List<PointSummary>): List<PointSummary> {
        // Only the first 54 summaries are 24-2 points; any extra ones pass through unchanged.
        require(summaries.size >= 54)
        // Every point starts disabled, so the enabling step below alone decides which are active.
        val summariesList = summaries.mapIndexed { i, summary ->
            if (i < 54) summary.copy(enabled = false) else summary
        }.toMutableList()
        // Extra summaries past 54 are not disabled, so they must already be disabled or this check
        // throws.
        check(summariesList.count { it.enabled } == 0)
        // Only the unbroken prefix counts: if points one and two are terminated but three is not,
        // two values are used, even if later points are terminated.
        val terminationPointIndices = SORS_TEST_SEQUENCE.takeWhile { summariesList[it].terminated }
        // Prediction is skipped when nothing is terminated or more than 52 points are.
        if (terminationPointIndices.isNotEmpty() && terminationPointIndices.size <= weights.size) {
            // Predict the remaining points from the estimates of the terminated ones
            val terminatedPointsEstimatedSensitivities =
                terminationPointIndices.map { summariesList[it].currentThresholdEstimate.toFloat() }
            val terminatedPointsEstimatedSensitivitiesProps = mk.ndarray(terminatedPointsEstimatedSensitivities)
            // A 54 x n matrix times the n estimates gives one prediction per point.
            val ypred = (weights[terminationPointIndices.size - 1] dot terminatedPointsEstimatedSensitivitiesProps)
                .toList().also {
                    check(it.size == 54)
                }
            ypred.withIndex().filter { !summariesList[it.index].terminated }.forEach {
                // A prediction of 28 against a current q0 mode of 25 gives a shift of 3 for
                // copyWithShift.
                val adjustedQ0 = it.value - summariesList[it.index].data.state.q0.mode
                val newQ0 = summariesList[it.index].data.state.copyWithShift(adjustedQ0)
                val newData = summariesList[it.index].data.copy(state = newQ0)
                // Enabled is still false here because every point was disabled above.
                summariesList[it.index] = getPointSummaryFromPointData(newData, summariesList[it.index].enabled)
            }
        }
        // Enable the next poolSize output points, in test sequence order, that are not yet terminated.
        val outputPoints = summariesList.withIndex().toList().toListIndexedBy(SORS_TEST_SEQUENCE)
            .filter { it.value.data.config.isOutput && !it.value.terminated }
        // Fewer than poolSize points are enabled when fewer unterminated output points remain.
        outputPoints.take(poolSize).forEach {
            summariesList[it.index] = summariesList[it.index].copy(enabled = true)
        }
        // At most poolSize points may be enabled
        check(summariesList.count { it.enabled } <= poolSize) {
            "More than poolSize = $poolSize number of points enabled, actually ${summariesList.count { it.enabled }}"
        }
        return summariesList
    }
}
