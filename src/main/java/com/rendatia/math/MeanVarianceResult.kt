/*
 * Holds the weighted mean and variance that meanVariance returns.
 */
package com.rendatia.math

data class MeanVarianceResult(val mean: Double, val variance: Double)
