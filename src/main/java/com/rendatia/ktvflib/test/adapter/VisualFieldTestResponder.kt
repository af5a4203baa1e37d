/*
 * Declares a simulated observer that answers one displayed stimulus with a seen flag, response
 * time and extra values.
 */
package com.rendatia.ktvflib.test.adapter

import com.rendatia.ktvflib.core.config.VisualFieldTestTrialDisplayData

interface VisualFieldTestResponder {
    data class Response(
        val seen: Boolean,
        val responseTimeNanos: Long = 0L,
        val extras: Map<String, Any> = emptyMap(),
    )
    fun respondTo(stimulus: VisualFieldTestTrialDisplayData): Response
}
