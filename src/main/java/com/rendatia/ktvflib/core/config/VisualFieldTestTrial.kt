package com.rendatia.ktvflib.core.config

/**
 * To personalize and store settings for a specific trial. Note:
 * * Each trial can contain only one stimulus to test.
 * * However, the number of trials determines how long a test will last.
 */
interface VisualFieldTestTrial {
    /**
     * Each trial has exactly one type, and display data defaults to REGULAR.
     */
    enum class Type {
        REGULAR,
        FALSE_POSITIVE_CHECK,
        FALSE_NEGATIVE_CHECK,
        FIXATION_LOSS_CHECK,
        BLINDSPOT_DETECT
    }

    val degX: Double // Visual field degree X of the test point
    val degY: Double // Visual field degree Y of the test point

    val side: VisualFieldTestSide
    val threshold: Double // Calculated visual sensitivity in dB by test modules
    val trialType: Type
    /**
     * Both durations are in nanoseconds, the same unit as durationNanos in the result.
     */
    val displayDurationNanos: Long
    val responseTimeoutNanos: Long
}
