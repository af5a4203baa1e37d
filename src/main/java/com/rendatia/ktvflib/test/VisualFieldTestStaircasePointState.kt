/*
 * Runs one visual field test point as an immutable up-down staircase. Each trial result goes
 * through addTrialResult and comes back as a new state, which carries forward the step sizes, the
 * bounds and the running extremes. The next threshold, termination flag, estimate and status are
 * computed lazily from the fields. shiftPretest moves only the starting level and keeps the trial
 * history.
 */
package com.rendatia.ktvflib.test

class VisualFieldTestStaircasePointState(
    override val pretest: Double,
    val numTrials: Int = 0,
    val reversals: Int = 0,
    val steps: List<Double> = listOf(4.0, 2.0),
    val ceiling: Double = 33.0,
    val floor: Double = 0.0,
    val lastSeenThreshold: Double = floor - 1,
    val lastReversalThreshold: Double = floor - 1,
    val lastResponse: Boolean = false,
    val lastThreshold: Double = floor - 1,
    val minSeen: Double = ceiling + 1,
    val maxNotSeen: Double = floor - 1,
    val estimator: (VisualFieldTestStaircasePointState) -> Double = VisualFieldTestStaircasePointState::lastSeenThreshold,
) : VisualFieldTestGraphPointState() {

    override val nextTrialThreshold: Double by lazy {
        // The step size is picked by the reversal count. With the default steps, that is 4.0
        // before the first reversal and 2.0 after it, and any index out of range falls back to
        // 2.0.
        val ds = if (reversals >= 0 && reversals <= steps.lastIndex) steps[reversals] else 2.0

        if (numTrials == 0) pretest
        else {
            // A seen response raises the next threshold and an unseen one lowers it. For example,
            // a seen response at 30 with no reversals leads to 34.
            if (lastResponse) lastThreshold + ds
            else lastThreshold - ds
        }
    }
    override val isTerminated: Boolean by lazy {
        // The staircase stops once the reversal count reaches the number of steps, or when an
        // unseen response comes within 1 of floor or a seen one within 1 of ceiling. It never
        // stops before the first trial.
        numTrials!=0&&(reversals >= steps.size || (lastThreshold <= floor + 1 && !lastResponse) || (lastThreshold >= ceiling - 1 && lastResponse))
    }

    override val estimate by lazy {
        // The default estimator returns lastSeenThreshold, which stays at floor - 1 until a trial
        // is seen.
        this.estimator(this)
    }
    override val status: String by lazy {
        "reversals = ${reversals}; lastSeen = ${"%.1f".format(lastSeenThreshold)}; lastReversal = ${"%.1f".format(lastReversalThreshold)}; minSeen = ${
            "%.1f".format(
                minSeen
            )
        }; maxNotSeen = ${"%.1f".format(maxNotSeen)}"
    }

    override fun addTrialResult(
        trialSeen: Boolean,
        trialThreshold: Double
    ): VisualFieldTestStaircasePointState {
        // The first trial never counts as a reversal, because lastResponse is only its default
        // then.
        val newReversals = if (numTrials == 0) 0 else this.reversals + if (lastResponse != trialSeen) 1 else 0

        // On a reversal, the reversal threshold is the midpoint of the last two thresholds
        val newLastreversal =
            if (newReversals == 0) trialThreshold
            else if (lastResponse != trialSeen) {
                (lastThreshold+trialThreshold)*.5
            } else{
                this.lastReversalThreshold
            }
        // minSeen and maxNotSeen each update only on their matching response. Their starting
        // values lie outside floor..ceiling to mark that nothing has been recorded yet.
        return VisualFieldTestStaircasePointState(
            this.pretest,
            numTrials + 1,
            newReversals,
            steps,
            ceiling,
            floor,
            if (trialSeen) trialThreshold else this.lastSeenThreshold,
            newLastreversal,
            trialSeen,
            trialThreshold,
            if (trialSeen) kotlin.math.min(
                this.minSeen,
                trialThreshold
            ) else this.minSeen,
            if (trialSeen) this.maxNotSeen else kotlin.math.max(
                this.maxNotSeen,
                trialThreshold
            ),
            estimator
        )
    }

    override fun shiftPretest(offset: Double): VisualFieldTestStaircasePointState {
        return VisualFieldTestStaircasePointState(
            this.pretest + offset,
            this.numTrials,
            this.reversals,
            this.steps,
            this.ceiling,
            this.floor,
            this.lastSeenThreshold,
            this.lastReversalThreshold,
            this.lastResponse,
            this.lastThreshold,
            this.minSeen,
            this.maxNotSeen,
            estimator = this.estimator
        )
    }
}
