/*
 * PLACEHOLDER DATA for VisualFieldTestSorsGrowthPattern, not a fitted SORS model.
 * SORS_TEST_SEQUENCE is the 52 non-blind-spot 24-2 ids in plain ascending order, and
 * SORS_WEIGHTS_JSON is computed here as a mean predictor: every open point is predicted as the
 * mean of the terminated estimates. Replace both with the trained sequence and weights.
 */
package com.rendatia.ktvflib.test

/** The 24-2 template ids 0..53 without the blind spots 25 and 34. */
internal val SORS_TEST_SEQUENCE: List<Int> = (0 until 54).filter { it != 25 && it != 34 }

/** For n = 1..52 terminated points, a 54 x n matrix whose every weight is 1/n. */
internal val SORS_WEIGHTS_JSON: String by lazy {
    (1..52).joinToString(",", "[", "]") { n ->
        List(54) { List(n) { 1.0 / n }.joinToString(",", "[", "]") }.joinToString(",", "[", "]")
    }
}
