/*
 * Tracks one test location's Bayesian estimate as an immutable value: a prior mixing a normal and
 * an abnormal probability mass function is multiplied by the psychometric likelihood of each trial
 * since startTrialIndex. Every change goes through copy, which keeps the priors and psi, so each
 * new instance recomputes its lazy distributions. fromConfig builds the empty starting state;
 * copyWithTrial appends results, and copyWithShift or copyWithShiftTo move the normal prior.
 */
package com.rendatia.ktvflib.test.strategy

import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResult
import com.rendatia.ktvflib.test.stats.VisualFieldProbabilityMassFunction
import com.rendatia.ktvflib.test.stats.VisualFieldPsychometricFunctionWrapper
import com.rendatia.ktvflib.test.stats.markNumberOfReversals
import com.rendatia.ktvflib.test.stats.toMutableListAndAppend
import kotlin.math.roundToInt

/**
 * `VisualFieldTestPoint` 的状态
 */
class VisualFieldTestPointState private constructor(
    trialResults: List<VisualFieldTestTrialResult>,
    private val q0Normal: VisualFieldProbabilityMassFunction,
    private val q0NormalCoef: Double,
    private val q0Abnormal: VisualFieldProbabilityMassFunction,
    private val q0AbnormalCoef: Double,
    private val psi: VisualFieldPsychometricFunctionWrapper,
    val q0NormalShift: Double = 0.0,
    val shifted: Boolean = false,
    val startTrialIndex: Int = 0
) {

    val trials: List<VisualFieldTestTrialResult> by lazy { trialResults.toList() }

    /**
     * Trials before startTrialIndex stay in trials but are left out of every posterior and of the
     * reversal count; at index 0 all trials count.
     */
    val currentTrials: List<VisualFieldTestTrialResult> by lazy { trialResults.subList(startTrialIndex, trialResults.size) }

    val currentRegularTrials: List<VisualFieldTestTrialResult> by lazy { currentTrials.filter { it.trialType == VisualFieldTestTrial.Type.REGULAR } }

    // prior: weighted mix of the (possibly shifted) normal and the abnormal distributions
    val q0: VisualFieldProbabilityMassFunction by lazy {
        (if (shifted) q0Normal.shift(q0NormalShift) else q0Normal)
            .times(q0NormalCoef)
            .plus(q0Abnormal.times(q0AbnormalCoef))
    }

    /**
     * Takes the last value the helper yields for the seen flags of current regular trials, or 0
     * when it yields nothing.
     */
    val numberOfReversals: Int by lazy { markNumberOfReversals(currentRegularTrials.map { it.seen }).lastOrNull() ?: 0 }

    // based on q0
    val q: VisualFieldProbabilityMassFunction by lazy { q0.getQWithPrior() }

    // the q calculated from the raw trials without prior
    val qWithoutPrior: VisualFieldProbabilityMassFunction by lazy {
        // An all-ones prior over the same x range leaves only the product of the trial
        // likelihoods.
        q0.getQWithPrior(
            VisualFieldProbabilityMassFunction(
                q0.xStart,
                q0.xStop,
                q0.xSequence.map { 1.0 }.toList())
        )
    }

    // the q based only on the (possibly shifted) normal prior
    val qNormal: VisualFieldProbabilityMassFunction by lazy {
        (if (shifted) q0Normal.shift(q0NormalShift) else q0Normal).getQWithPrior()
    }

    // the q based only on the abnormal prior
    val qAbnormal: VisualFieldProbabilityMassFunction by lazy {
        q0Abnormal.getQWithPrior()
    }

    /**
     * Multiplies the prior, by default the receiver itself, by one likelihood vector per current
     * trial, in trial order; with no current trials the prior comes back unchanged.
     */
    private fun VisualFieldProbabilityMassFunction.getQWithPrior(
        prior: VisualFieldProbabilityMassFunction = this
    ): VisualFieldProbabilityMassFunction {
        var q = prior
        currentTrials.forEach { trial ->
            q = q.times(
                VisualFieldProbabilityMassFunction(
                    q.xStart, q.xStop,
                    q.xSequence.map { x -> psi.p(trial.seen, trial.threshold, x) }.toList())
            )
        }
        return q
    }

    /**
     * Shifts add up: shifting by 2 and then by 3 gives q0NormalShift 5. With markRepeat,
     * startTrialIndex moves to the current trial count, so posteriors use only trials added
     * afterwards.
     */
    fun copyWithShift(xDistance: Double, markRepeat: Boolean = false): VisualFieldTestPointState {
        return this.copy(
            q0NormalShift = xDistance + q0NormalShift,
            shifted = true,
            startTrialIndex = if (markRepeat) trials.size else startTrialIndex
        )
    }

    fun copyWithShiftTo(shiftTo:Double, markRepeat: Boolean = false): VisualFieldTestPointState {
        // The distance is measured from the mode of the mixed prior q0: a mode of 30 and a target
        // of 25 add a shift of -5.
        return copyWithShift(shiftTo - this.q0.mode, markRepeat)
    }

    fun copyWithTrial(trial: VisualFieldTestTrialResult): VisualFieldTestPointState {
        // startTrialIndex is kept, so the new trial falls inside currentTrials.
        return this.copy(trials = trials.toMutableListAndAppend(trial))
    }

    fun copy(
        trials: List<VisualFieldTestTrialResult> = this.trials,
        q0NormalShift: Double = this.q0NormalShift,
        shifted: Boolean = this.shifted,
        startTrialIndex: Int = this.startTrialIndex
    ): VisualFieldTestPointState {
        // Priors, coefficients and psi carry over; only trials, shift and start index can change.
        return VisualFieldTestPointState(
            trials,
            this.q0Normal,
            this.q0NormalCoef,
            this.q0Abnormal,
            this.q0AbnormalCoef,
            this.psi,
            q0NormalShift,
            shifted,
            startTrialIndex
        )
    }

    companion object {

        fun fromConfig(
            config: VisualFieldTestPointConfig,
            fosFun: (threshold: Double) -> Double,
            fosWidth: Double,
            fosFp: Double,
            fosFn: Double,
            q0NormalCoef: Double,
            q0AbnormalCoef: Double
        ): VisualFieldTestPointState {

            // The likelihood argument is negated and scaled by fosWidth: with width 2, x = 10
            // calls fosFun(-5).
            val psi = VisualFieldPsychometricFunctionWrapper(
                { x -> fosFun(x * -1 / fosWidth) },
                fosFp, fosFn
            )

            // Both priors use the pretest estimate rounded to an integer, e.g. 27.6 gives 28; the
            // 1/0 and 0/1 coefficients keep the normal and abnormal components apart.
            val q0Normal = VisualFieldProbabilityMassFunction.Turpin2003Builder(
                mode = config.pretestInitialEstimate.roundToInt(),
                coefNormal = 1.0, coefAbnormal = 0.0
            ).build()
            val q0Abnormal = VisualFieldProbabilityMassFunction.Turpin2003Builder(
                mode = config.pretestInitialEstimate.roundToInt(),
                coefNormal = 0.0, coefAbnormal = 1.0
            ).build()
            // Starts with no trials, no shift and startTrialIndex 0.
            return VisualFieldTestPointState(
                trialResults = emptyList(),
                q0Normal = q0Normal,
                q0NormalCoef = q0NormalCoef,
                q0Abnormal = q0Abnormal,
                q0AbnormalCoef = q0AbnormalCoef,
                psi = psi
            )
        }
    }
}
