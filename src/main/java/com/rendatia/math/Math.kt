/*
 * Vector and probability helpers over plain lists: dot products, a weighted expectation that mean
 * and variance build on, normalization, and a three-way zip.
 */
package com.rendatia.math

/**
 * Dot product of each row with y.
 */
infix fun List<List<Double>>.dot(y: List<Double>): List<Double> {
    check(isNotEmpty()) { "Dimension mismatch: x is empty" }
    // Every row must match y's length; the message reports the first row's size.
    forEach { check(it.size == y.size) { "Dimension mismatch: ${this.size}x${this[0].size} dot ${y.size}" } }
    return map { it dot y }
}

infix fun List<Double>.dot(y: List<Double>): Double {
    check(isNotEmpty()) { "Dimension mismatch: x is empty" }
    check(size == y.size) { "Dimension mismatch: ${this.size} dot ${y.size}" }
    // Sums pairwise products, e.g. [1,2]·[3,4] = 3+8 = 11.
    return zip(y).fold(0.0) { accumulator, next -> accumulator + next.first * next.second }
}

/**
 * Expected value of f(x) under the weights p, normalized by the sum of p:
 * expected(x, p, f) = sum_i { f(x_i) * p_i } / sum(p)
 */
fun expected(x: List<Double>, p: List<Double>, f: (p: Double) -> Double): Double {
    check(x.size == p.size)
    p.forEach { check(it >= 0) }
    // Weights need not sum to one: x=[1,3], p=[1,3] gives (1+9)/4 = 2.5.
    return x.zip(p).fold(0.0) { acc, next ->
        f(next.first) * next.second + acc
    } * 1.0 / p.sum()
}

fun meanVariance(x: List<Double>, p: List<Double>): MeanVarianceResult {
    val mean: Double = expected(x, p) { it }
    // E[x²] minus mean², e.g. x=[0,2] with equal weights gives 2 - 1 = 1.
    val variance = expected(x, p) { it * it } - mean * mean
    return MeanVarianceResult(mean, variance)
}

fun rowNormalizeProbability(x: List<List<Double>>): List<List<Double>> = x.map { normalizeProbability(it) }

fun normalizeProbability(x: List<Double>): List<Double> = (x.sum().let { s -> x.map { p -> 1.0 * p / s } })

fun <A, B, C> zip(list1: List<A>, list2: List<B>, list3: List<C>): List<Triple<A, B, C>> {
    // Truncates to the shortest of the three lists.
    return list1.zip(list2).zip(list3) { p, v -> Triple(p.first, p.second, v) }
}
