/*
 * Counts response reversals and maps real numbers onto [0, 1] through two S-shaped curves.
 */
package com.rendatia.ktvflib.test.stats

import kotlin.math.exp

/**
 * 统计各试验之前已经经历多少次反转
 */
fun markNumberOfReversals(responses: List<Boolean>): List<Int> {
    // Each index is flagged 1 where its response differs from the one before, and cumsum turns the
    // flags into a running count: [T, F, F, T] gives [0, 1, 1, 2].
    return responses.indices.map { responseIndex ->
        if(responseIndex == 0) 0
        else if(responses[responseIndex] != responses[responseIndex-1]) 1
        else 0
    }.cumsum()
}

fun sigmoid(x: Double): Double {
    return 1 / (1 + exp(-x))
}

fun ramp(x: Double): Double {
    if(x < -0.5) return 0.0
    else if(x < 0.5) return x + 0.5
    return 1.0
}
