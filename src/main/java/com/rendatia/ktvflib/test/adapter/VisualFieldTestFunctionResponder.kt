/*
 * Simulates an observer at one location: a psychometric wrapper built from fosFun, fosWidth, fosFp
 * and fosFn scores each stimulus threshold against trueThreshold, and the stimulus counts as seen
 * when that score exceeds a uniform random draw.
 */
package com.rendatia.ktvflib.test.adapter

import com.rendatia.ktvflib.core.config.VisualFieldTestTrialDisplayData
import com.rendatia.ktvflib.test.stats.VisualFieldPsychometricFunctionWrapper
import com.rendatia.ktvflib.test.stats.ramp
import kotlin.random.Random

class VisualFieldTestFunctionResponder(
    val trueThreshold: Double,
    fosFun: (Double) -> Double = ::ramp,
    fosWidth: Double = 4.0,
    fosFp: Double = 0.0,
    fosFn: Double = 0.0,
    val random: Random = Random(0),
) : VisualFieldTestResponder {

    val psi = VisualFieldPsychometricFunctionWrapper(
        { x -> fosFun(x * -1.0 / fosWidth) },
        fosFp,
        fosFn
    )

    override fun respondTo(stimulus: VisualFieldTestTrialDisplayData): VisualFieldTestResponder.Response {
        // The draw is returned in extras under "rand" so each decision can be traced.
        val rand = random.nextDouble()
        val seen = (psi.p(true, stimulus.threshold, trueThreshold) > rand)
        return VisualFieldTestResponder.Response(
            seen = seen,
            responseTimeNanos = 0L,
            extras = mapOf("rand" to rand)
        )
    }
}
