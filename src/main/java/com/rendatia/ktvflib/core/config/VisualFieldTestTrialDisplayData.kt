/*
 * Holds one trial's stimulus settings (position in degrees, dB threshold, size, color and timing)
 * as a concrete implementation of the trial interface.
 */
package com.rendatia.ktvflib.core.config

import android.graphics.Color

/**
 * weberThreshold and requestThreshold default to threshold, so all three match unless they are
 * given.
 */
data class VisualFieldTestTrialDisplayData(
    override val degX: Double,
    override val degY: Double,

    // Note here the logarithmic value in dB, not real light value
    override val threshold: Double,
    val weberThreshold: Double = threshold,
    val requestThreshold: Double = threshold,
    val displayStimulusSize: Double,
    val displayARGB: Int = Color.BLACK,
    override val displayDurationNanos: Long,
    override val responseTimeoutNanos: Long,
    override val trialType: VisualFieldTestTrial.Type = VisualFieldTestTrial.Type.REGULAR,
    override val side: VisualFieldTestSide
) : VisualFieldTestTrial
