/*
 * Returns the elements at the given indices, in order; throws on any out-of-range index.
 */
package com.rendatia.ktvflib.test

internal fun <T> List<T>.toListIndexedBy(indices: List<Int>): List<T> =
    indices.map { this[it] }
