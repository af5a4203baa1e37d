/*
 * Pairs a simulated case with its test result and optional named extra values.
 */
package com.rendatia.ktvflib.test.simulation

import com.rendatia.ktvflib.core.config.VisualFieldTestResult

data class SimulationOutput(
    val input: SimulationInput,
    val output: VisualFieldTestResult,
    val extras: Map<String, Any> = emptyMap()
)
