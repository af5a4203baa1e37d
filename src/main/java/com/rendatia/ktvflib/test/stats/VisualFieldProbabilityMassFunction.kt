/*
 * Models a discrete probability mass function over evenly spaced points from xStart to xStop,
 * built from unnormalized heights. The heights are normalized lazily into p, and the mean,
 * variance, mode and percentile intervals are derived from p on first access. Tail sums are cached
 * per x in two maps. The operators return new instances on the same grid, and the nested builder
 * mixes a normal curve placed around a chosen mode with a fixed abnormal curve over 41 points.
 */
package com.rendatia.ktvflib.test.stats

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

class VisualFieldProbabilityMassFunction(
    val xStart: Double,
    val xStop: Double,
    height: List<Double>
) {
    /**
     * Copies the argument, so later changes to the caller's list do not reach this instance.
     */
    val height = height.toList()

    init {
        require(height.size >= 2)
        require(xStop > xStart)
    }

    val num = height.size
    /**
     * Gives num points including both ends; for example, 0.0 to 40.0 with 41 heights gives a step
     * of 1.0.
     */
    val xStep = (xStop - xStart) * 1.0 / (num - 1)
    val xSequence = sequence {
        for (i in 0 until num) {
            yield(xStart + i * xStep)
        }
    }

    /**
     * Scales the heights by the reciprocal of their sum so the masses add up to one; every
     * statistic below reads p, not height.
     */
    val p by lazy {
        (1.0 / this.height.sum()) * this.height
    }

    val mean by lazy {
        expected { x -> x }
    }

    val meanXSquared by lazy {
        expected { x -> x * x }
    }

    /**
     * Uses E[x²] − (E[x])².
     */
    val variance by lazy {
        meanXSquared - mean.pow(2)
    }

    val stdev by lazy {
        sqrt(variance)
    }

    /**
     * maxByOrNull keeps the first of equal maxima, so ties resolve to the lowest x; the 0 fallback
     * cannot be reached because init requires at least two heights.
     */
    val mode by lazy {
        xStart + (p.withIndex().maxByOrNull { it.value }?.index ?: 0) * xStep
    }

    val i95r: Pair<Double, Double> by lazy {
        percentile(2.5) to percentile(97.5)
    }

    val iqr: Pair<Double, Double> by lazy {
        percentile(25.0) to percentile(75.0)
    }

    private val rightTail = mutableMapOf<Double, Double>()

    private val leftTail = mutableMapOf<Double, Double>()

    fun percentile(q: Double): Double {
        // Interpolates between the bin edges around the bin where the cumulative mass reaches q
        check(q in 0.0..100.0)
        var cumulative = 0.0
        var below = 0.0
        var vBelow = xStart
        var vAbove = xStop
        var w = 1.0
        for (i in 0 until num) {
            below = cumulative
            // The bin edges lie half a step on either side of point i and are clamped to xStart
            // and xStop at the ends.
            vBelow = xStart + (i - 0.5).coerceAtLeast(0.0) * xStep
            if (cumulative + p[i] >= q / 100.0) {
                vAbove = xStart + (i + 0.5).coerceAtMost(num - 1.0) * xStep
                w = p[i] + cumulative
                break
            } else {
                cumulative += p[i]
            }
        }
        // This holds when the chosen bin has zero mass, so the midpoint of its edges is returned.
        if (below == w) {
            return (vBelow + vAbove) * 0.5
        }
        val wAbove = w - q / 100.0
        val wBelow = q / 100.0 - below
        // This is a linear interpolation between the edges: with below 0.4, w 0.6 and q 50, wAbove
        // and wBelow are both 0.1, so the result is the bin midpoint.
        return (vBelow * wAbove + vAbove * wBelow) * 1.0 / (wAbove + wBelow)
    }

    fun expected(f: (Double) -> Double): Double {
        var sum = 0.0
        for (i in 0 until num) {
            sum += f(xStart + i * xStep) * p[i]
        }
        return sum
    }

    fun cdf(include: (Double) -> Boolean): Double {
        // Sums the masses of the points whose x passes the predicate.
        return xSequence.zip(p.asSequence()).filter { include(it.first) }.map { it.second }.sum()
    }

    /**
     * Caches the result per exact x value; the heights never change after construction, so cached
     * sums stay valid.
     */
    fun getRightTailGreaterEqual(x: Double): Double = rightTail.computeIfAbsent(x) {
        cdf { it >= x }
    }

    fun getLeftTailLessEqual(x: Double): Double = leftTail.computeIfAbsent(x) {
        cdf { it <= x }
    }

    fun shift(xDistance: Double, fill: Double = height.minOrNull() ?: 0.0): VisualFieldProbabilityMassFunction {
        // Rounds the distance to whole steps; with xStep 1.0, a distance of 2.6 moves the heights
        // by 3 positions. By default the vacated slots take the smallest height.
        val d = (xDistance / xStep).roundToInt()
        return VisualFieldProbabilityMassFunction(xStart, xStop, height.shiftWithFill(d, fill))
    }

    operator fun times(coef: Double) = VisualFieldProbabilityMassFunction(xStart, xStop, coef * height)

    /**
     * The heights are multiplied pointwise, and p renormalizes the product.
     */
    operator fun times(rhs: VisualFieldProbabilityMassFunction): VisualFieldProbabilityMassFunction {
        require(xStart == rhs.xStart)
        require(xStop == rhs.xStop)
        return VisualFieldProbabilityMassFunction(xStart, xStop, height * rhs.height)
    }

    operator fun plus(rhs: VisualFieldProbabilityMassFunction): VisualFieldProbabilityMassFunction {
        require(xStart == rhs.xStart)
        require(xStop == rhs.xStop)
        return VisualFieldProbabilityMassFunction(xStart, xStop, height.vectorAdd(rhs.height))
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.appendLine(super.toString())
        val triples = height.zip(p).zip(
            xSequence.toList()
        )
        // Each entry prints as (x,(height, p)).
        sb.append(triples.map { "(${it.second},${it.first})" }.joinToString(",\n", "[", "]"))
        return sb.toString()
    }

    data class Turpin2003Builder(
        var mode: Int = 30,
        var coefNormal: Double = 0.8,
        var coefAbnormal: Double = 0.2,
    ) {
        /**
         * The grid points 0..40 double as list indices in getFullPNormal.
         */
        private val xSequence = (0..40).toList()
        private val pNormal = listOf(
            0.002, 0.004, 0.005, 0.006, 0.009, 0.010,
            0.015, 0.020, 0.030, 0.040, 0.060, 0.070,
            0.090, 0.100, 0.120, 0.130, 0.100, 0.080,
            0.050, 0.026, 0.011, 0.003
        )
        /**
         * These are the offsets from mode at which the pNormal entries are placed.
         */
        private val pOffset = (-15..6).toList()
        private val pNormalOutside = 0.001
        private val pAbnormal = listOf(
            0.320, 0.010, 0.020, 0.010, 0.020, 0.010, 0.020, 0.020,
            0.020, 0.020, 0.020, 0.020, 0.020, 0.030, 0.020,
            0.040, 0.040, 0.050, 0.040, 0.050, 0.050, 0.060,
            0.030, 0.030, 0.020, 0.010, 0.000, 0.000, 0.000,
            0.000, 0.000, 0.000, 0.000, 0.000, 0.000, 0.000,
            0.000, 0.000, 0.000, 0.000, 0.000
        )

        init {
            check(xSequence.size == pAbnormal.size)
            check(pNormal.size == pOffset.size)
        }

        fun build(): VisualFieldProbabilityMassFunction {
            val p =
                (pAbnormal * coefAbnormal).vectorAdd(getFullPNormal() * coefNormal)
            return VisualFieldProbabilityMassFunction(xSequence.first() * 1.0, xSequence.last() * 1.0, p)
        }

        private fun getFullPNormal(): List<Double> {
            check(xSequence.first() == 0 && xSequence.last() == xSequence.size - 1)
            // Every point starts at the pNormalOutside floor before the normal curve is added.
            val r = MutableList(xSequence.size) { pNormalOutside }
            for ((offset, value) in pOffset.zip(pNormal)) {
                // Offsets that fall past either end are clamped, so their mass piles onto the edge
                // point; for example, mode 3 with offset −15 lands on index 0.
                val i = (mode + offset).coerceIn(xSequence.first(), xSequence.last())
                r[i] = r[i] + value
            }
            return r
        }
    }
}
