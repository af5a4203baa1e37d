/*
 * Runs a quadrant-seeded visual field test as an immutable state. Each addTrialResult call copies
 * the per-point vertex list and links the tested point's old vertex to a new one holding the
 * updated point state. It then returns a fresh field state whose lazy properties pick the next
 * trial, report progress and build summaries. Trials come only from the current parents and the
 * eager points; once all parents finish, each parent's offset from its pretest shifts its
 * quadrant's children, which then become the parents. The same Random is handed to every
 * successor, so one seeded sequence spans the test, and a fully terminated field hands over to a
 * retest state.
 */
package com.rendatia.ktvflib.test

import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestPointResultSummary
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData
import com.rendatia.ktvflib.test.stats.VisualFieldProbabilityMassFunction
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * pointVertices and pointConfigs are indexed in parallel by point position; parentIndices and
 * eagerIndices hold positions into both, and quadrantMap maps a parent position to its child
 * positions.
 */
internal class VisualFieldTestQuadrantFieldState(
  val pointVertices: List<Graph.Vertex<VisualFieldTestGraphPointState, VisualFieldTestTrialResultData>>,
  override val pointConfigs: List<VisualFieldTestPointConfig>,
  val random: Random = Random(0),
  val quadrantMap: Map<Int, List<Int>>,
  val parentIndices: List<Int>,
  val eagerIndices: List<Int>,
) : VisualFieldTestGraphFieldState() {
  override val nextTrial: Pair<VisualFieldTestTrialRequestData, Int> by lazy {
    // Candidates are the unfinished parents and eager points, picked uniformly with the shared
    // random. If none is left, any position is drawn, terminated or not, and an empty field makes
    // nextInt throw.
    val pointIndex = (parentIndices + eagerIndices)
      .filter { !pointVertices[it].data.isTerminated }
      .let {
        if (it.isNotEmpty()) {
          return@let it.random(random)
        }
        return@let random.nextInt(pointVertices.size)
      }
    // The point's proposed threshold is clamped into its own cutoffs, so 38 with cutoffs 0..35 is
    // sent as 35. Stimulus size, the 200 ms display and the 1.3 s response timeout are the same
    // for every trial.
    val trialRequest = VisualFieldTestTrialRequestData(
      degX = pointConfigs[pointIndex].degX,
      degY = pointConfigs[pointIndex].degY,
      threshold = pointVertices[pointIndex].data.nextTrialThreshold.coerceIn(
        pointConfigs[pointIndex].lowDbCutoff,
        pointConfigs[pointIndex].highDbCutoff,
      ),
      displayStimulusSize = 3.0,
      displayDurationNanos = 200_000_000,
      responseTimeoutNanos = 1_300_000_000,
      trialType = VisualFieldTestTrial.Type.REGULAR,
      side = pointConfigs[pointIndex].side,
    )
    return@lazy trialRequest to pointIndex
  }

  /**
   * Combines all point flags with AND, so an empty field counts as terminated.
   */
  override val isTerminated: Boolean by lazy {
    var isTerminated = true
    pointVertices
      .map { it.data.isTerminated }
      .forEach { isTerminated = isTerminated && it }
    isTerminated
  }

  /**
   * Each point weighs 1/n. A finished point gives its full share, while staircase and modified
   * ZEST points give numTrials/max(5, numTrials+1) of it: 3 trials yield 3/5 and 6 trials 6/7,
   * staying below the full share until termination. Other point types add nothing.
   */
  override val progress: Double by lazy {
    if (pointVertices.isEmpty()) {
      0.0
    } else {
      pointVertices.map {
        if (it.data.isTerminated) {
          1.0 / pointVertices.size
        } else {
          when (it.data) {
            is VisualFieldTestStaircasePointState -> (it.data.numTrials * 1.0 / max(5, (it.data.numTrials + 1))) / pointVertices.size
            is VisualFieldTestModifiedZestPointState -> (it.data.numTrials * 1.0 / max(5, (it.data.numTrials + 1))) / pointVertices.size
            else -> 0.0
          }
        }
      }.sum()
    }
  }

  /**
   * Current and output estimates are the same value; the string rounds it to a whole number, so
   * 27.6 becomes "28".
   */
  override val summaries: List<VisualFieldTestPointResultSummary> by lazy {
    pointVertices.mapIndexed { index, it ->
      VisualFieldTestPointResultSummary(
        config = pointConfigs[index],
        terminated = it.data.isTerminated,
        nextTrialThreshold = it.data.nextTrialThreshold,
        currentThresholdEstimate = it.data.estimate,
        outputThresholdEstimate = it.data.estimate,
        outputThresholdString = String.format("%.0f", it.data.estimate),
        true,
      )
    }
  }

  override fun addTrialResult(trial: VisualFieldTestTrialResultData, pointIndex: Int): VisualFieldTestGraphFieldState {
    // Only REGULAR trials change anything; other trials return this same instance, so its lazily
    // computed next trial is offered again.
    if (trial.trialType != VisualFieldTestTrial.Type.REGULAR) {
      return this
    }
    // The copy leaves this state's list as it was. The tested point's old vertex is linked,
    // through an edge carrying the trial, to a new vertex whose state has absorbed seen and
    // threshold.
    val newPointVertices = pointVertices.toMutableList()
    Graph.link(
      newPointVertices[pointIndex],
      Graph.Edge<VisualFieldTestGraphPointState, VisualFieldTestTrialResultData>(trial),
      Graph.Vertex<VisualFieldTestGraphPointState, VisualFieldTestTrialResultData>(newPointVertices[pointIndex].data.addTrialResult(trial.seen, trial.threshold)).also {
        newPointVertices[pointIndex] = it
      },
    )

    // Once every parent point has terminated, shift each quadrant's child pretests by the
    // parent's deviation from its own pretest and continue with the children as parents.
    var remainingPointIndices = parentIndices
    // This check runs on every later call too. With the maps from getQuadrantMap, children are not
    // keys, so once they are the parents and all finish, the flatMap yields an empty parent list.
    // An empty list then passes all() with nothing to shift.
    if (parentIndices.all { newPointVertices[it].data.isTerminated }) {
      remainingPointIndices = parentIndices.flatMap {
        // An estimate of 22 against a pretest of 30 shifts the children by -8; a gain of 7 is
        // capped at 5 and a drop of 20 at -15.
        val shift = (newPointVertices[it].data.estimate - newPointVertices[it].data.pretest).coerceIn(-15.0, 5.0)
        // Each child gets a new vertex with its pretest shifted, linked from its vertex in this
        // state's list by an edge that holds no trial.
        quadrantMap[it].orEmpty().forEach {
          Graph.link(
            pointVertices[it],
            Graph.Edge<VisualFieldTestGraphPointState, VisualFieldTestTrialResultData>(null),
            Graph.Vertex<VisualFieldTestGraphPointState, VisualFieldTestTrialResultData>(
              pointVertices[it].data.shiftPretest(shift),
            ).also { newVertex ->
              newPointVertices[it] = newVertex
            },
          )
        }
        // The children of all parents, concatenated, become the next parent list; a key with an
        // empty list contributes nothing.
        quadrantMap[it].orEmpty()
      }
    }

    VisualFieldTestQuadrantFieldState(
      pointVertices = newPointVertices,
      pointConfigs = pointConfigs,
      random = random,
      quadrantMap = quadrantMap,
      parentIndices = remainingPointIndices,
      eagerIndices = eagerIndices,
    ).let {
      // When every point has terminated, control passes to a retest state created from the new
      // field state, so the trial that ended this phase is kept.
      return if (!it.isTerminated) {
        it
      } else {
        VisualFieldTestRandomFieldState.createRetest(it)
      }
    }
  }

  companion object {
    /**
     * Keys are parent point positions and values are the child positions of that parent's
     * quadrant. Keys with empty lists are neither parents nor children, so they end up among the
     * eager points.
     */
    fun getQuadrantMap(pattern: VisualFieldTestPattern): Map<Int, List<Int>> =
      when (pattern) {
        VisualFieldTestPattern.P10D2 -> mapOf(
          18 to listOf(0, 2, 3, 4, 8, 9, 10, 11, 16, 17, 19, 24, 25, 26, 27, 28),
          21 to listOf(1, 5, 6, 7, 12, 13, 14, 15, 20, 22, 23, 29, 30, 31, 32, 33),
          46 to listOf(34, 35, 36, 37, 38, 44, 45, 47, 52, 53, 54, 55, 60, 61, 62, 66),
          49 to listOf(39, 40, 41, 42, 43, 48, 50, 51, 56, 57, 58, 59, 63, 64, 65, 67),
        )
        VisualFieldTestPattern.P24D2 -> mapOf(
          12 to listOf(0, 1, 4, 5, 6, 10, 11, 13, 18, 19, 20, 21, 22),
          15 to listOf(2, 3, 7, 8, 9, 14, 16, 17, 23, 24, 26),
          38 to listOf(27, 28, 29, 30, 31, 36, 37, 39, 44, 45, 46, 50, 51),
          41 to listOf(32, 33, 35, 40, 42, 43, 47, 48, 49, 52, 53),
          25 to listOf(),
          34 to listOf(),
        )
        VisualFieldTestPattern.P30D2 -> mapOf(
          21 to listOf(0, 1, 4, 5, 6, 10, 11, 12, 13, 18, 19, 20, 22, 28, 29, 30, 31, 32),
          24 to listOf(2, 3, 7, 8, 9, 14, 15, 16, 17, 23, 25, 26, 27, 33, 34, 36, 37),
          51 to listOf(38, 39, 40, 41, 42, 48, 49, 50, 52, 58, 59, 60, 61, 66, 67, 68, 72, 73),
          54 to listOf(43, 44, 46, 47, 53, 55, 56, 57, 62, 63, 64, 65, 69, 70, 71, 74, 75),
          35 to listOf(),
          45 to listOf(),
        )
        else -> TODO()
      }

    fun createModifiedFastQuadrantFieldState(
      pointConfigs: List<VisualFieldTestPointConfig>,
      quadrantMap: Map<Int, List<Int>>,
    ): VisualFieldTestQuadrantFieldState {
      // The blind-spot test comes first, so a blind-spot position that is also a key still gets a
      // staircase: one step of 10, starting from the low cutoff, capped at the high cutoff and
      // reporting the last seen threshold. Keys get seeded ZEST states and all other points fast
      // ZEST states. Both start from a probability mass function built around the rounded pretest
      // estimate.
      return pointConfigs.map<VisualFieldTestPointConfig, Graph.Vertex<VisualFieldTestGraphPointState, VisualFieldTestTrialResultData>> {
        return@map if (it.isBlindspot) {
          Graph.Vertex(
            VisualFieldTestStaircasePointState(
              pretest = 0.0,
              steps = listOf(10.0),
              lastSeenThreshold = it.lowDbCutoff,
              ceiling = it.highDbCutoff,
              estimator = VisualFieldTestStaircasePointState::lastSeenThreshold,
            ),
          )
        } else if (quadrantMap.containsKey(it.index)) {
          Graph.Vertex(
            VisualFieldTestModifiedSeedZestPointState(
              pretest = it.pretestInitialEstimate,
              q = VisualFieldProbabilityMassFunction.Turpin2003Builder(it.pretestInitialEstimate.roundToInt(), 0.8, 0.2).build(),
            ),
          )
        } else {
          Graph.Vertex(
            VisualFieldTestModifiedFastZestPointState(
              pretest = it.pretestInitialEstimate,
              q = VisualFieldProbabilityMassFunction.Turpin2003Builder(it.pretestInitialEstimate.roundToInt(), 0.8, 0.2).build(),
            ),
          )
        }
      }.let {
        createQuadrantFieldState(pointConfigs, quadrantMap, it)
      }
    }

    fun createModifiedStandardQuadrantFieldState(
      pointConfigs: List<VisualFieldTestPointConfig>,
      quadrantMap: Map<Int, List<Int>>,
    ): VisualFieldTestQuadrantFieldState {
      // Matches the fast variant except that points that are neither blind spots nor keys use the
      // standard modified ZEST state.
      return pointConfigs.map<VisualFieldTestPointConfig, Graph.Vertex<VisualFieldTestGraphPointState, VisualFieldTestTrialResultData>> {
        return@map if (it.isBlindspot) {
          Graph.Vertex(
            VisualFieldTestStaircasePointState(
              pretest = 0.0,
              steps = listOf(10.0),
              lastSeenThreshold = it.lowDbCutoff,
              ceiling = it.highDbCutoff,
              estimator = VisualFieldTestStaircasePointState::lastSeenThreshold,
            ),
          )
        } else if (quadrantMap.containsKey(it.index)) {
          Graph.Vertex(
            VisualFieldTestModifiedSeedZestPointState(
              pretest = it.pretestInitialEstimate,
              q = VisualFieldProbabilityMassFunction.Turpin2003Builder(it.pretestInitialEstimate.roundToInt(), 0.8, 0.2).build(),
            ),
          )
        } else {
          Graph.Vertex(
            VisualFieldTestModifiedStandardZestPointState(
              pretest = it.pretestInitialEstimate,
              q = VisualFieldProbabilityMassFunction.Turpin2003Builder(it.pretestInitialEstimate.roundToInt(), 0.8, 0.2).build(),
            ),
          )
        }
      }.let {
        createQuadrantFieldState(pointConfigs, quadrantMap, it)
      }
    }

    // Quadrant keys with children are the parents; points in no quadrant are tested eagerly.
    private fun createQuadrantFieldState(
      pointConfigs: List<VisualFieldTestPointConfig>,
      quadrantMap: Map<Int, List<Int>>,
      pointVertices: List<Graph.Vertex<VisualFieldTestGraphPointState, VisualFieldTestTrialResultData>>,
    ): VisualFieldTestQuadrantFieldState {
      // The non-empty-key filter is applied three times to the same map, so parents and the sets
      // removed from eagerIndices agree. For P24D2, every position from 0 to 53 is named in the
      // map, so only 25 and 34 stay eager among those, plus any position beyond 53. These seeded
      // points are tested from the start alongside the parents.
      return VisualFieldTestQuadrantFieldState(
        pointVertices = pointVertices,
        pointConfigs = pointConfigs,
        random = Random(0),
        quadrantMap = quadrantMap,
        parentIndices = quadrantMap
          .filter { it.value.isNotEmpty() }
          .keys
          .toList(),
        eagerIndices = pointConfigs.indices
          .minus(quadrantMap
            .filter { it.value.isNotEmpty() }
            .keys)
          .minus(quadrantMap
            .filter { it.value.isNotEmpty() }
            .values
            .flatten()),
      )
    }
  }
}
