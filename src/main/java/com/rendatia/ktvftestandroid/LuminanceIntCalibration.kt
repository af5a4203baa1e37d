package com.rendatia.ktvftestandroid

/**
 * Represents the calibration between an integer and actual luminance produced by the device (in cd/m^2).
 */
interface LuminanceIntCalibration {
    /**
     * The minimum value.
     */
    val minValue: Int

    /**
     * The maximum value.
     */
    val maxValue: Int

    /**
     * The value reported on underflow.
     */
    val underflowValue: Int

    /**
     * The value reported on overflow.
     */
    val overflowValue: Int

    /**
     * Returns the luminance (in cd/m^2) of the value.
     */
    fun getLuminance(value: Int): Double

    /**
     * Returns the value to achieve approximately the given luminance.
     */
    fun getApproximateValue(targetLuminance: Double): Int
}
