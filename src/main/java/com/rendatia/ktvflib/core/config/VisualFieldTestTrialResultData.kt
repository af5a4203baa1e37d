/*
 * Records one trial after presentation, with its outcome, display colour and timestamps. Each
 * timestamp stays UNKNOWN until set, and both extra thresholds default to threshold. The timing
 * methods compare a current time supplied by the caller against displayTimestampNanos.
 */
package com.rendatia.ktvflib.core.config

data class VisualFieldTestTrialResultData(
    override val degX:Double,
    override val degY:Double,
    override val seen:Boolean,
    override val threshold:Double,
    val weberThreshold:Double = threshold,
    val requestThreshold:Double = threshold,
    val displayStimulusSize:Double,
    val displayARGB:Int,
    val displayTimestampNanos:Long = UNKNOWN,
    val removeTimestampNanos:Long = UNKNOWN,
    val responseTimestampNanos:Long = UNKNOWN,
    val timeoutTimestampNanos:Long = UNKNOWN,
    override val displayDurationNanos: Long,
    override val responseTimeoutNanos: Long,
    override val trialType: VisualFieldTestTrial.Type,
    override val side: VisualFieldTestSide,
    val extras:Map<String, Any> = emptyMap()
) : VisualFieldTestTrialResult {

    override val responseTimeNanos: Long
        get() {
            // With display at 1000 and response at 1600, the result is 600. If either timestamp is
            // missing, the result is UNKNOWN.
            return if (displayTimestampNanos == UNKNOWN || responseTimestampNanos == UNKNOWN) UNKNOWN
            else responseTimestampNanos - displayTimestampNanos
        }


    fun shouldDisplay(currentNanos: Long) : Boolean {
        // This is true before a display time is recorded. With display at 1000 and a duration of
        // 500, it stays true through 1499.
        return displayTimestampNanos == UNKNOWN || currentNanos - displayTimestampNanos < displayDurationNanos
    }

    fun shouldTimeout(currentNanos: Long) : Boolean {
        // This is never true before display. Because the comparison is strictly greater, a time
        // equal to the timeout does not yet time out.
        return displayTimestampNanos != UNKNOWN && currentNanos - displayTimestampNanos > responseTimeoutNanos
    }

    companion object {
        // Marks a timestamp that has not been recorded yet
        const val UNKNOWN = -1L
    }
}
