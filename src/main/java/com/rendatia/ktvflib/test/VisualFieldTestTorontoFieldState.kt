/*
 * Keeps an immutable estimate state for a visual field test, in which each point holds a weight
 * for every record of a bundled dataset, and that point's value in a record is weighted by those
 * weights to give its mean and variance. The companion loads the dataset, builds one starting
 * weight row from per-record averages and wraps the state in a VisualFieldTestGraphStrategy. Each
 * addTrialResult returns a new instance with reweighted rows p and q and a new staircase vertex
 * for the tested point. Every lazy property is therefore computed at most once per state, and
 * nextTrial, isTerminated, progress and summaries all derive from meanVariancePointWise and
 * isTerminatedPointWiseBayesian.
 */
package com.rendatia.ktvflib.test

import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestPointResultSummary
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData
import com.rendatia.ktvflib.test.adapter.VisualFieldTestAdapter
import com.rendatia.ktvflib.test.stats.VisualFieldPsychometricFunctionWrapper
import com.rendatia.ktvflib.test.stats.ramp
import com.rendatia.ktvflib.test.stats.times
import com.rendatia.math.MeanVarianceResult
import com.rendatia.math.meanVariance
import com.rendatia.math.rowNormalizeProbability
import com.rendatia.math.zip
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

class VisualFieldTestTorontoFieldState (
    override val pointConfigs: List<VisualFieldTestPointConfig>,
    val x : List<List<Double>> = loadData(),
    val p : List<List<Double>>,
    val q : List<List<Double>>,
    val pointVertices : List<Graph.Vertex<VisualFieldTestStaircasePointState, VisualFieldTestTrialResultData>> =
        pointConfigs.mapIndexed {
            /**
             * Each point's staircase starts at the weighted mean of that point's dataset values,
             * so x, p and pointConfigs must share the same point order.
             */
            i, v ->
            val mm = meanVariance(x[i], p[i])
            return@mapIndexed Graph.Vertex(
                VisualFieldTestStaircasePointState(
                    mm.mean,
                steps = listOf(4.0, 2.0),
                ceiling = v.highDbCutoff,
                floor = v.lowDbCutoff,
                estimator = VisualFieldTestStaircasePointState::lastReversalThreshold)
            )
        },
    val pointwiseTerminationCriteria: (
        Graph.Vertex<VisualFieldTestStaircasePointState, VisualFieldTestTrialResultData>,
        MeanVarianceResult,
        VisualFieldTestPointConfig) -> Boolean,
    val random : Random = Random(0)
) : VisualFieldTestGraphFieldState() {
    companion object {
        /**
         * Transposes the decoded JSON so the result is indexed as [point][record]; for example an
         * input of two lists of three values yields three lists of two values. An empty top-level
         * list fails when it[0] is read.
         */
        fun loadData(name : String = "/dataset/rotterdam2013.json"): List<List<Double>> {
            val resource = VisualFieldTestTorontoFieldState::class.java.getResource(name)!!

            return resource.openStream().use { Json.decodeFromStream<List<List<Double>>>(it) }
                .let {
                    val arr = mutableListOf<List<Double>>()
                    for (i in it[0].indices) {
                        arr.add(it.indices.map { j -> it[j][i] })
                    }
                    arr
                }
        }

        fun fromTestConfig(config: VisualFieldTestConfig, testAdapter: VisualFieldTestAdapter): VisualFieldTestGraphStrategy {
            // Only the P24D2 pattern passes; anything else throws before any data is loaded.
            if (config.pattern != VisualFieldTestPattern.P24D2) error("${config.pattern} is currently unsupported for TORONTO strategy")
            val testPoints = config.testPoints.filter {
                it.isOutput
            }
            // The output points must match the pattern's point count one to one, because they are
            // paired by index with the dataset rows.
            check(testPoints.size == config.pattern.numPoints)
            val blindspot = config.testPoints.filter {
                it.isBlindspot
            }

            val dm = loadData()
            val exclude = listOf(25, 34)
            val mM = dm[0].indices.map {
                // Averages each record across all points except indices 25 and 34, dividing by the
                // point count minus two.
                dm.indices.sumOf { i -> if (i in exclude) 0.0 else dm[i][it] } * 1.0 / (dm.size - exclude.size)
            }
            // Counts the records whose average reaches 23, which sets how the prior mass is split.
            val d23 = mM.count { it >= 23.0 }

            if (config.strategyName.uppercase().startsWith("TORONTO-SCREEN")) {
                // TORONTO-SCREEN
                val prior = mM.map {
                    // Shares 0.9 evenly among records with an average of at least 23 and 0.1 among
                    // the rest; with 60 of 100 records qualifying, each gets 0.015 or 0.0025.
                    if (it >= 23) 0.9 / d23 else 0.1 / (mM.size - d23)
                }
                check((prior.sum() - 1).absoluteValue < 1e-3)
                // Every point starts from the same record weights, and p and q start out equal.
                val p0 = List(dm.size) { prior }
                val q0 = List(dm.size) { prior }

                return VisualFieldTestGraphStrategy(
                    VisualFieldTestTorontoFieldState(
                        testPoints,
                        dm,
                        p0,
                        q0,
                        pointwiseTerminationCriteria = { t, mv, config ->
                            mv.variance < when {
                                // The bounds are squared before they are compared with the
                                // variance, so for at most three trials a non-blindspot point
                                // needs a variance below 6.25.
                                t.data.numTrials <= 3 -> if (!config.isBlindspot) 2.5 else 5.0
                                t.data.numTrials <= 5 -> if (!config.isBlindspot) 3.0 else 7.0
                                t.data.numTrials <= 7 -> if (!config.isBlindspot) 3.5 else 9.0
                                else -> 13.5
                            }.let { it * it }
                        }
                    ),
                    testAdapter,
                    blindspot
                )
            } else if (config.strategyName.uppercase().startsWith("TORONTO-FASTER")) {
                // TORONTO-FASTER
                val prior = mM.map {
                    if (it >= 23) 0.8 / d23 else 0.2 / (mM.size - d23)
                }
                check((prior.sum() - 1).absoluteValue < 1e-3)
                val p0 = List(dm.size) { prior }
                val q0 = List(dm.size) { prior }

                return VisualFieldTestGraphStrategy(
                    VisualFieldTestTorontoFieldState(
                        testPoints,
                        dm,
                        p0,
                        q0,
                        pointwiseTerminationCriteria = { t, mv, config ->
                            t.data.numTrials >= 1 && mv.variance < when {
                                t.data.numTrials <= 3 -> if (!config.isBlindspot) 2.5 else 5.0
                                t.data.numTrials <= 5 -> if (!config.isBlindspot) 3.0 else 7.0
                                t.data.numTrials <= 7 -> if (!config.isBlindspot) 3.5 else 9.0
                                else -> 13.5
                            }.let { it * it }
                        }
                    ),
                    testAdapter,
                    blindspot
                )
            } else {
                // Any other strategy name, including one without the TORONTO- prefixes above, is
                // rejected here.
                throw NotImplementedError("${config.strategyName} is currently unsupported.")
            }
        }
    }

    // Each entry is the weighted mean and variance of one point's dataset values under that
    // point's weight row.
    val meanVariancePointWise by lazy { x.zip(p).map { (x, p) -> meanVariance(x, p) } }
    val meanVariancePointWiseQ by lazy { x.zip(q).map { (x, p) -> meanVariance(x, p) } }

    // Applies the termination criteria to each point with the given posterior estimates
    private fun isTerminated(x: List<MeanVarianceResult>): List<Boolean> =
        zip(pointVertices, x, pointConfigs).map { (v, mv, config) -> pointwiseTerminationCriteria(v, mv, config) }

    // A point counts as finished when either the p-based or the q-based estimate meets its
    // criterion.
    val isTerminatedPointWiseBayesian by lazy {
        val fp = isTerminated(meanVariancePointWise)
        val fq = isTerminated(meanVariancePointWiseQ)
        fp.zip(fq).map { (p,q) -> p || q }
    }

    override val nextTrial: Pair<VisualFieldTestTrialRequestData, Int> by lazy {
        // When every point is finished, a further trial is still offered: one of the four
        // highest-variance non-blindspot points is drawn at random, tested at its current mean.
        val (nextIndex, nextThreshold) = if (isTerminatedPointWiseBayesian.all { it }) {
            // Add additional trials for first convergence
            meanVariancePointWise.zip(pointConfigs).withIndex()
                .filterNot { (_, v) -> v.second.isBlindspot }
                .sortedByDescending { (_, v) -> v.first.variance } .take(4).random(random)
                .let{ Pair(it.index, it.value.first.mean) }
        } else {
            // Otherwise one of the two highest-variance unfinished points is drawn; take keeps
            // fewer entries when fewer remain.
            meanVariancePointWise.zip(isTerminatedPointWiseBayesian).withIndex()
                .filterNot { (_, v) -> v.second }
                .sortedByDescending { (_,v) -> v.first.variance } .take(2).random(random)
                .let{ Pair(it.index, it.value.first.mean) }
        }

        Pair(
            VisualFieldTestTrialRequestData(
                degX = pointConfigs[nextIndex].degX,
                degY = pointConfigs[nextIndex].degY,
                threshold = nextThreshold.coerceIn(
                    pointConfigs[nextIndex].lowDbCutoff,
                    pointConfigs[nextIndex].highDbCutoff
                ),
                displayStimulusSize = 3.0,
                displayDurationNanos = 200_000_000L,
                responseTimeoutNanos = 1_300_000_000L,
                trialType = VisualFieldTestTrial.Type.REGULAR,
                side = pointConfigs[nextIndex].side
            ),
            nextIndex
        )
    }

    override val isTerminated : Boolean by lazy {
        isTerminatedPointWiseBayesian.all{ it }
    }

    override val progress: Double by lazy {
        // A finished point adds 1/N; an unfinished one adds n/max(4, n+1)/N for n trials, so with
        // 2 trials it adds 0.5/N and with 5 trials 5/(6N).
        if (x.isEmpty()) 0.0 else (isTerminatedPointWiseBayesian.zip(
            pointVertices.map { it.data.numTrials }
        ).sumOf { (d, n) ->
            if (d) 1.0/x.size /* convergence */
            else (n*1.0 /* trial count */ / max(4, n+1))/x.size
        })
    }

    override val summaries: List<VisualFieldTestPointResultSummary> by lazy {
        val fp = isTerminated(meanVariancePointWise)
        val fq = isTerminated(meanVariancePointWiseQ)

        meanVariancePointWise.indices.map {
            // The q estimate is reported only when q alone meets the criterion for this point and
            // its variance is lower than p's.
            val qb = fq[it] && meanVariancePointWiseQ[it].variance < meanVariancePointWise[it].variance
            val v = if (qb) meanVariancePointWiseQ[it] else meanVariancePointWise[it]
            VisualFieldTestPointResultSummary(
                pointConfigs[it],
                isTerminatedPointWiseBayesian[it],
                meanVariancePointWise[it].mean,
                v.mean,
                v.mean,
                "%.0f".format(v.mean),
                true
            )
        }
    }

    // PSI weights the tested point's own row; PSI_INV, built with 0.3 instead of 0.05 for both
    // values, is used when p's other rows are reweighted.
    private val PSI = VisualFieldPsychometricFunctionWrapper({ x -> ramp(-x / 4.0) }, 0.05, 0.05)
    private val PSI_INV = VisualFieldPsychometricFunctionWrapper({ x -> ramp(-x / 4.0) }, 0.3, 0.3)

    override fun addTrialResult(trial: VisualFieldTestTrialResultData, pointIndex : Int): VisualFieldTestGraphFieldState {
        // Trials that are not REGULAR leave the state unchanged and return the same instance.
        if (trial.trialType != VisualFieldTestTrial.Type.REGULAR){
            return this
        }

        val newvertices = pointVertices.toMutableList()
        val e = Graph.Edge<VisualFieldTestStaircasePointState, VisualFieldTestTrialResultData>(trial)
        val v = Graph.Vertex<VisualFieldTestStaircasePointState, VisualFieldTestTrialResultData>(pointVertices[pointIndex].data.addTrialResult(
            trialSeen = trial.seen,
            trialThreshold = trial.threshold
        ))
        // Links the old vertex to the new one through an edge carrying the trial, so each point's
        // trial history stays reachable.
        Graph.link(pointVertices[pointIndex], e, v)
        newvertices[pointIndex] = v

        // Both likelihoods are computed per record from the tested point's dataset values, so a
        // trial at one point shifts record weights for all points.
        val psi = x[pointIndex].map { PSI.p(trial.seen, trial.threshold, it) }
        val psi_inv = x[pointIndex].map { PSI_INV.p(trial.seen, trial.threshold, it) }

        // In p the tested point's row is multiplied by psi and every other row by psi_inv, and
        // then each row is normalised to sum to one.
        val newP = p.withIndex().map { (ii, it) -> if (ii == pointIndex) it * psi else it * psi_inv }
            .let { rowNormalizeProbability(it) }

        // In q only the tested point's row changes, so q records each point's own trials without
        // influence from other points.
        val newQ = q.withIndex().map { (ii, it) -> if (ii == pointIndex) it * psi else it }
            .let { rowNormalizeProbability(it) }

        // The dataset, criteria and random source are carried over unchanged, so repeated draws
        // continue the same random sequence.
        return VisualFieldTestTorontoFieldState(
            pointConfigs,
            x,
            newP,
            newQ,
            newvertices,
            pointwiseTerminationCriteria,
            random
        )
    }
}
