/*
 * Adds to a trial whether the stimulus was seen, and the response time.
 */
package com.rendatia.ktvflib.core.config

interface VisualFieldTestTrialResult : VisualFieldTestTrial {
    val seen:Boolean
    val responseTimeNanos:Long
}
