/*
 * Marks whether a trial's test point lies on the right or left.
 */
package com.rendatia.ktvflib.core.config

enum class VisualFieldTestSide {
    RIGHT,
    LEFT
}
