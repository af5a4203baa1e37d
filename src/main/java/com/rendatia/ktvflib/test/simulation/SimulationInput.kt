/*
 * Turns one simulated case (true and starting thresholds, age in days, pattern) into what a
 * right-eye visual field test run needs. Call getRightTestPoints first, then pass its points to
 * getVisualFieldTestConfig and getVisualFieldTestSimulationAdapter; the adapter answers each
 * rounded point position with a responder holding that point's true threshold.
 */
package com.rendatia.ktvflib.test.simulation

import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestDisplaySystem
import com.rendatia.ktvflib.core.config.VisualFieldTestPatient
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.test.adapter.VisualFieldTestFunctionResponder
import com.rendatia.ktvflib.test.adapter.VisualFieldTestSimulationAdapter
import com.rendatia.ktvflib.test.stats.ramp
import com.rendatia.ktvflib.test.strategy.getVisualFieldTestPointsForStrategy
import kotlin.math.roundToInt
import kotlin.random.Random

data class SimulationInput(
    val fieldIndex: Int,
    val ageDays: Long,
    val trueThreshold: List<Double>,
    val startingThreshold: List<Double>,
    val pattern: VisualFieldTestPattern,
) {
    fun getVisualFieldTestSimulationAdapter(
        testPoints: List<VisualFieldTestPointConfig>,
        random: Random,
        fosFp: Double,
        fosFn: Double,
        fosWidth: Double = 4.0,
        fosFun: (Double) -> Double = ::ramp
    ): VisualFieldTestSimulationAdapter {
        // Thresholds pair with output points by list order, so the counts must match; otherwise
        // check throws IllegalStateException.
        check(trueThreshold.size == testPoints.count { it.isOutput }) {
            "trueThreshold.size=${trueThreshold.size} does not equal to number of test point output=${testPoints.count { it.isOutput }}"
        }

        // Keys are rounded degrees, e.g. (2.6, -3.4) becomes (3, -3), and points rounding to the
        // same key keep the last responder. Thresholds of 1 or below become -10.0. Each responder
        // gets its own seed from random, so a fixed seed replays the same run. The origin entry is
        // written last and replaces any output point that rounds to (0, 0).
        val trueThresholdMap = trueThreshold.asSequence()
            .zip(testPoints.filter { it.isOutput }.asSequence())
            .map { (threshold, point) ->
                Pair(point.degX.roundToInt(), point.degY.roundToInt()) to VisualFieldTestFunctionResponder(
                    trueThreshold = threshold.takeIf { it > 1 } ?: -10.0,
                    fosFun = fosFun,
                    fosWidth = fosWidth,
                    fosFp = fosFp,
                    fosFn = fosFn,
                    random = Random(random.nextLong()),
                )
            }
            .toMap().toMutableMap().apply {
                // fixation point at the origin
                this[0 to 0] = VisualFieldTestFunctionResponder(
                    trueThreshold = 40.0,
                    fosFp = fosFp,
                    fosFn = fosFn,
                    random = Random(random.nextLong()),
                )
            }
        // The adapter's seed is drawn after every responder's, so changing the point count changes
        // it.
        return VisualFieldTestSimulationAdapter(
            printProgress = false,
            trueThresholdMap = trueThresholdMap,
            random = Random(random.nextLong()),
        )
    }

    /**
     * Birth date is computed back from the current clock, so dobMillis differs between runs with
     * the same ageDays.
     */
    fun getVisualFieldTestConfig(
        rightTestPoints: List<VisualFieldTestPointConfig>,
        strategyName: String
    ) =
        VisualFieldTestConfig(
            patient = VisualFieldTestPatient(
                dobMillis = VisualFieldTestPatient.daysToDobMillis(
                    ageDays * 1.0,
                    System.currentTimeMillis()
                )
            ),
            side = VisualFieldTestSide.RIGHT,
            pattern = pattern,
            testPoints = rightTestPoints,
            strategyName = strategyName,
            display = VisualFieldTestDisplaySystem(),
        )


    /**
     * Age is passed in years as ageDays / 365.25, e.g. 7305 days gives 20.0.
     */
    fun getRightTestPoints(strategyName: String) =
        getVisualFieldTestPointsForStrategy(
            ageYears = ageDays / 365.25,
            pattern = pattern,
            side = VisualFieldTestSide.RIGHT,
            strategyName = strategyName
        )
}
