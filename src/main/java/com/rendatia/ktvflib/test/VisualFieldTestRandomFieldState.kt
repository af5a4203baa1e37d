/*
 * Holds one immutable snapshot of a visual field test that picks an unfinished point at random,
 * builds its stimulus request, and derives progress and per-point summaries from each point's
 * current graph vertex. addTrialResult returns a new state in which the tested point's vertex is
 * replaced by a successor linked from the old one, so each point keeps a chain of its history.
 * createRetest takes a quadrant field state, compares each point's estimate with a spatially
 * filtered estimate, and restarts up to 16 of the most divergent points as staircases. Lazy values
 * are computed at most once per instance, on first access.
 */
package com.rendatia.ktvflib.test

import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestPointResultSummary
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData
import com.rendatia.math.dot
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class VisualFieldTestRandomFieldState(
  val pointVertices: List<Graph.Vertex<VisualFieldTestGraphPointState, VisualFieldTestTrialResultData>>,
  override val pointConfigs: List<VisualFieldTestPointConfig>,
  val random: Random = Random(0),
) : VisualFieldTestGraphFieldState() {

  override val nextTrial: Pair<VisualFieldTestTrialRequestData, Int> by lazy {
    // Chooses at random among points that are not yet terminated; once all are terminated it falls
    // back to any index, so a request is still produced.
    val nextPointIndex = pointVertices.mapIndexed { i, v -> Pair(i, v) }
      .filter { !it.second.data.isTerminated }
      .let {
        if (it.isNotEmpty())
          it.random(random).first
        else
          random.nextInt(pointVertices.size)
      }

    // The threshold is clamped to the point's cutoffs, e.g. a next threshold of 40 with cutoffs 0
    // to 35 is sent as 35.
    val nextTrialRequestData = VisualFieldTestTrialRequestData(
      degX = pointConfigs[nextPointIndex].degX,
      degY = pointConfigs[nextPointIndex].degY,
      threshold = pointVertices[nextPointIndex].data.nextTrialThreshold
        .coerceIn(pointConfigs[nextPointIndex].lowDbCutoff, pointConfigs[nextPointIndex].highDbCutoff),
      displayStimulusSize = 3.0,
      displayDurationNanos = 200_000_000L,
      responseTimeoutNanos = 1_300_000_000L,
      trialType = VisualFieldTestTrial.Type.REGULAR,
      side = pointConfigs[nextPointIndex].side,
    )

    // The point index travels with the request so the caller can hand it back to addTrialResult.
    Pair(nextTrialRequestData, nextPointIndex)
  }

  override val isTerminated: Boolean by lazy {
    pointVertices.map { it.data.isTerminated }.all { it }
  }

  /**
   * Each point adds at most 1/n, and an unfinished point adds numTrials/max(5, numTrials+1)/n.
   * With 4 points, 3 trials gives 3/5/4 = 0.15 and 9 trials gives 9/10/4 = 0.225, so it stays
   * below its full share of 0.25. Other state types add nothing.
   */
  override val progress: Double by lazy {
    if (pointVertices.isNotEmpty()) {
      pointVertices.map {
        when {
          it.data.isTerminated -> 1.0 / pointVertices.size
          it.data is VisualFieldTestModifiedFastZestPointState -> {
            it.data.numTrials * 1.0 /
                max(5, it.data.numTrials + 1) / pointVertices.size
          }
          it.data is VisualFieldTestStaircasePointState -> {
            it.data.numTrials * 1.0 /
                max(5, it.data.numTrials + 1) / pointVertices.size
          }
          else -> 0.0
        }
      }.sum()
    } else
      0.0
  }

  override val summaries: List<VisualFieldTestPointResultSummary> by lazy {
    // Vertex i is paired with config i, so both lists must share length and order; the estimate is
    // rounded to a whole number for the string.
    pointVertices.mapIndexed { i, v ->
      VisualFieldTestPointResultSummary(
        config = pointConfigs[i],
        terminated = v.data.isTerminated,
        nextTrialThreshold = v.data.nextTrialThreshold,
        currentThresholdEstimate = v.data.estimate,
        outputThresholdEstimate = v.data.estimate,
        outputThresholdString = String.format("%.0f", v.data.estimate),
        enabled = true
      )
    }
  }

  override fun addTrialResult(
    trial: VisualFieldTestTrialResultData,
    pointIndex: Int
  ): VisualFieldTestRandomFieldState {
    // Trials that are not REGULAR leave the state as it is and return this same instance.
    if (trial.trialType != VisualFieldTestTrial.Type.REGULAR) return this

    val newVertices = pointVertices.toMutableList()

    val edge = Graph.Edge<VisualFieldTestGraphPointState, VisualFieldTestTrialResultData>(trial)
    // The new vertex holds the point's data after this response, and the edge carries the trial,
    // so the old vertex links forward to it.
    val vertex = Graph.Vertex<VisualFieldTestGraphPointState, VisualFieldTestTrialResultData>(pointVertices[pointIndex].data.addTrialResult(trial.seen, trial.threshold))

    Graph.link(pointVertices[pointIndex], edge, vertex)
    newVertices[pointIndex] = vertex

    // The same Random is passed on so the point-selection sequence continues rather than
    // restarting.
    return VisualFieldTestRandomFieldState(pointVertices = newVertices, pointConfigs = this.pointConfigs, random = this.random)
  }

  companion object {
    internal fun createRetest(
      fieldState: VisualFieldTestQuadrantFieldState,
    ): VisualFieldTestRandomFieldState {
      val finalEstimates = fieldState.summaries
        .map { it.outputThresholdEstimate }

      // The weight set is chosen by point count, and the dot product yields one smoothed value per
      // point; other counts throw.
      val filteredEstimates = when (finalEstimates.size) {
        FILTER_WEIGHTS_P24D2.size -> FILTER_WEIGHTS_P24D2 dot finalEstimates
        FILTER_WEIGHTS_P10D2.size -> FILTER_WEIGHTS_P10D2 dot finalEstimates
        FILTER_WEIGHTS_P30D2.size -> FILTER_WEIGHTS_P30D2 dot finalEstimates
        else -> {
          throw NotImplementedError("originalEstimates.size = ${finalEstimates.size} is not supported by the filter operation")
        }
      }

      // A point is selected when estimate minus filtered value is below -2 or above 4. For
      // example, 20 against 23 gives -3 and is selected, while 26 against 23 gives +3 and is not.
      val diffs = finalEstimates.zip(filteredEstimates).map { it.first - it.second }

      // TODO try medium / high relax
      val largeDiffs = diffs.withIndex()
        .filter { it.value < -2 || it.value > 4 }

      // Keeps at most the 16 largest differences by absolute value.
      val repetitionPoints = largeDiffs
        .sortedByDescending { kotlin.math.abs(it.value) }
        .take(16)

      val newVertices = fieldState.pointVertices.toMutableList()

      repetitionPoints.forEach {
        val edge = Graph.Edge<VisualFieldTestGraphPointState, VisualFieldTestTrialResultData>(null)
        // The floor is the lower of the two estimates but never below lowDbCutoff. For example,
        // filtered 23, final 20 and cutoff 0 give a floor of 20.
        val vertex = Graph.Vertex<VisualFieldTestGraphPointState, VisualFieldTestTrialResultData>(
          VisualFieldTestStaircasePointState(
            pretest = filteredEstimates[it.index],
            steps = listOf(3.0),
            ceiling = fieldState.pointConfigs[it.index].highDbCutoff,
            floor = max(
              fieldState.pointConfigs[it.index].lowDbCutoff,
              min(filteredEstimates[it.index], finalEstimates[it.index])
            ),
            lastReversalThreshold = filteredEstimates[it.index],
            estimator = VisualFieldTestStaircasePointState::lastReversalThreshold
          )
        )
        // The edge is null because no trial produced this vertex; points that were not selected
        // keep their quadrant vertices.
        Graph.link(fieldState.pointVertices[it.index], edge, vertex)
        newVertices[it.index] = vertex
      }

      // No Random is passed here, so the retest uses the default seed.
      return VisualFieldTestRandomFieldState(
        pointVertices = newVertices,
        pointConfigs = fieldState.pointConfigs
      )
    }
  }
}
