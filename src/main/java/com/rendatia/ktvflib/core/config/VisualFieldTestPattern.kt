/*
 * Names test patterns, each with its fixed point count.
 */
package com.rendatia.ktvflib.core.config

enum class VisualFieldTestPattern(val numPoints: Int) {
    P24D2(54),
    P10D2(68),
    P30D2(76),
    P24D2C(64),
}
