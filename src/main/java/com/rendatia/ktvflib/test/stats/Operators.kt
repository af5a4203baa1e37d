/*
 * Element-wise arithmetic and trailing-window helpers for plain Kotlin lists of Doubles and Ints.
 * Each function builds and returns a new list or value and leaves its receiver unchanged.
 */
package com.rendatia.ktvflib.test.stats

import java.util.Collections
import kotlin.math.max
import kotlin.math.min

/**
 * Element-wise product. require throws IllegalArgumentException when the sizes differ, because zip
 * alone would quietly cut both lists to the shorter length.
 */
operator fun List<Double>.times(rhs: List<Double>): List<Double> {
    require(this.size == rhs.size)
    return this.zip(rhs).map { it.first * it.second }
}

operator fun Double.times(rhs: List<Double>): List<Double> {
    return rhs.map { this * it }
}

operator fun List<Double>.times(rhs: Double): List<Double> {
    // Delegates to the Double-times-List overload, so a scalar on either side gives the same
    // result.
    return rhs * this
}

fun <T> List<T>.toMutableListAndAppend(item: T): List<T> {
    val result  = this.toMutableList()
    result.add(item)
    return result
}

fun List<Double>.vectorAdd(rhs: List<Double>): List<Double> {
    require(this.size == rhs.size)
    return this.zip(rhs).map { it.first + it.second }
}

/**
 * The last windowSize values are copied to the front of an array prefilled with d, so a short list
 * is padded with d. For example, [4.0] with window 3 and d 0.0 averages [4, 0, 0] to 1.333.
 */
fun List<Double>.lastAverageWithDefaultFill(windowSize: Int = this.size, d: Double = 0.0): Double {
    val new = DoubleArray(windowSize){d}
    this.takeLast(windowSize).withIndex().forEach {
        new[it.index] = it.value
    }
    return new.average()
}

fun List<Double>.lastMaxWithDefaultFill(windowSize: Int = this.size, d: Double = 0.0): Double {
    val new = DoubleArray(windowSize){d}
    this.takeLast(windowSize).withIndex().forEach {
        new[it.index] = it.value
    }
    // A windowSize of 0, or the default on an empty list, leaves the array empty, so maxOrNull
    // returns null and the !! throws.
    return new.maxOrNull()!!
}

fun List<Double>.shiftWithFill(distance: Int, fill: Double): List<Double> {
    val result = this.toMutableList()
    // Rotates, then overwrites the wrapped-around slots with fill. For example, [1, 2, 3] shifted
    // by 1 rotates to [3, 1, 2] and ends as [fill, 1, 2]. A distance of at least the size turns
    // every element into fill.
    Collections.rotate(result, distance)
    if(distance > 0) {
        for(i in 0 until min(distance, result.size)) {
            result[i] = fill
        }
    } else if (distance < 0) {
        for(i in max(0, result.size + distance) until result.size) {
            result[i] = fill
        }
    }
    return result
}

fun List<Int>.cumsum(): List<Int> {
    // Running total: [1, 0, 1] becomes [1, 1, 2]. An empty list stays empty.
    val result = this.map { 0 }.toMutableList()
    for(i in result.indices) {
        if(i == 0) {
            result[i] = this[i]
        } else {
            result[i] = result[i-1] + this[i]
        }
    }
    return result
}
