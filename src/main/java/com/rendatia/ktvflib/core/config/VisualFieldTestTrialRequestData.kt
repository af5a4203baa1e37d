/*
 * Describes one trial to present: its position in degrees, threshold, stimulus size, and display
 * and response-timeout durations in nanoseconds.
 */
package com.rendatia.ktvflib.core.config

data class VisualFieldTestTrialRequestData(
    override val degX:Double,
    override val degY:Double,
    override val threshold:Double,
    val displayStimulusSize:Double = 3.0,
    override val displayDurationNanos: Long,
    override val responseTimeoutNanos: Long,
    override val trialType: VisualFieldTestTrial.Type = VisualFieldTestTrial.Type.REGULAR,
    override val side: VisualFieldTestSide
) : VisualFieldTestTrial
