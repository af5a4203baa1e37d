/*
 * Maps 8-bit grey values to luminance and back through a 256-entry table, and keeps the known
 * tables by device name. Going from value to luminance indexes the table directly. Going back
 * scans all 256 values for the closest luminance, and a target out of range gets a sentinel one
 * past that end.
 */
package com.rendatia.ktvftestandroid

import kotlin.math.abs
import kotlin.math.pow

/**
 * An 8-bit calibration: grey value v in 0..255 gives luminances[v] cd/m^2. The table must hold 256
 * entries rising with v.
 */
class Luminance8BitCalibration(private val luminances: DoubleArray) : LuminanceIntCalibration {
    override val minValue = 0
    override val maxValue = 255
    override val underflowValue = minValue - 1
    override val overflowValue = maxValue + 1

    /**
     * A value outside 0..255, including the two sentinels, throws from the array index.
     */
    override fun getLuminance(value: Int): Double = luminances[value]

    /**
     * The value whose luminance is nearest the target. A target below the darkest or above the
     * brightest value gives underflowValue or overflowValue.
     */
    override fun getApproximateValue(targetLuminance: Double): Int = when {
        // A target equal to an end value counts as in range; ties go to the lower value, because
        // minBy keeps the first minimum.
        targetLuminance < luminances[minValue] -> underflowValue
        targetLuminance > luminances[maxValue] -> overflowValue
        else -> (minValue..maxValue).minBy { abs(luminances[it] - targetLuminance) }
    }

    companion object {
        /**
         * Keyed "<Build.MANUFACTURER> <Build.MODEL>".
         */
        val DEVICES: Map<String, LuminanceIntCalibration> = mapOf(
            // PLACEHOLDER, NOT A MEASURED TABLE: the device Robolectric reports, given an ideal
            // gamma 2.2 display with a black of 0 and a peak of 250 cd/m^2.
            "robolectric robolectric" to
                    Luminance8BitCalibration(DoubleArray(256) { 250.0 * (it / 255.0).pow(2.2) })
        )
    }
}
