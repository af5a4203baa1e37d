/*
 * Contract for deciding from one point's data whether testing it should stop, returning the
 * decision with a message.
 */
package com.rendatia.ktvflib.test.strategy

interface VisualFieldTestPointTerminationCriteria {

    data class TerminationReport(
        val isTerminated: Boolean,
        val message: String
    )

    /**
     * 根据 [data] 判断是否到达终止条件。当到达终止条件时，返回的报告中 `isTerminated` 为 `true`。
     */
    fun isTerminated(data: VisualFieldTestStrategy.PointData): TerminationReport
}
