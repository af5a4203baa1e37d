package com.rendatia.ktvftestandroid

import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialDisplayData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData
import com.rendatia.ktvflib.test.adapter.VisualFieldTestAdapter
import kotlin.math.log10
import kotlin.math.pow

/**
 * Connects the visual field test logic to an Android display.
 *
 * A requested threshold t (in dB) maps to a stimulus luminance of
 * background * (1 + 10^((25 - t) / 10)) cd/m^2, which is turned into a calibrated gray value.
 * When the device cannot reach that luminance, the stimulus is shown at the maximum value and
 * enlarged instead.
 */
class VisualFieldTestAndroidAdapter(
    val config: VisualFieldTestConfig,
    val stimulusDisplay: VisualFieldStimulusDisplay
) : VisualFieldTestAdapter {

    /**
     * Throws at construction when no calibration exists under the key "<manufacturer> <model>",
     * joined by one space.
     */
    val calibration =
        Luminance8BitCalibration.DEVICES["${config.display.deviceManufacturer} ${config.display.deviceModel}"]!!

    /**
     * The background is snapped to a calibrated value, and every later ratio uses the luminance
     * actually produced at that value, not the configured one.
     */
    val backgroundValue = calibration.getApproximateValue(config.backgroundLuminance)
    val backgroundCdm2 = calibration.getLuminance(backgroundValue)

    companion object {
        /**
         * Converts a luminance increment relative to the background into a threshold in dB.
         */
        fun fractionToLogThreshold(r: Double): Double {
            // The inverse of logThresholdToFraction. For example, r = 1 gives 25 dB and r = 10
            // gives 15 dB. r = 0 gives +Infinity, and a negative r gives NaN.
            return 25.0 - 10 * log10(r)
        }

        /**
         * Converts a threshold in dB into a luminance increment relative to the background.
         */
        fun logThresholdToFraction(t: Double): Double {
            // For example, t = 25 gives 1.0 and t = 35 gives 0.1.
            return 10.0.pow((25.0 - t) / 10)
        }

        /**
         * Decibels per unit of stimulus size.
         */
        private const val DB_PER_SIZE = 5.0
    }

    override fun getPossibleTrial(request: VisualFieldTestTrialRequestData): VisualFieldTestTrialDisplayData {
        // The first step to get to a physically meaningful representation of the threshold.
        val stimulusLuminance = backgroundCdm2 * (1.0 + logThresholdToFraction(request.threshold))

        val stimulusValue = calibration.getApproximateValue(stimulusLuminance)

        // The device cannot display the requested luminance.
        if (stimulusValue == calibration.overflowValue) {
            // Report the largest luminance increase on the device.
            val maxFraction = calibration.getLuminance(calibration.maxValue) / backgroundCdm2 - 1.0
            // The dimmest threshold the device can show at its maximum value.
            val fractionDb = fractionToLogThreshold(maxFraction)

            // Size increase making up for the luminance the device cannot reach.
            val sizeIncrease = when (request.trialType) {
                // For false positive checks etc, then we don't want to change the size.
                VisualFieldTestTrial.Type.FALSE_POSITIVE_CHECK,
                VisualFieldTestTrial.Type.FIXATION_LOSS_CHECK,
                VisualFieldTestTrial.Type.BLINDSPOT_DETECT -> 0.0
                else -> (fractionDb - request.threshold) / DB_PER_SIZE
            }

            // For ordinary trials the size grows by (fractionDb - threshold) / DB_PER_SIZE. The
            // first dB field then equals request.threshold. For example, fractionDb 10 and
            // threshold 0 give a size increase of 2.0.
            return VisualFieldTestTrialDisplayData(
                request.degX,
                request.degY,
                fractionDb - DB_PER_SIZE * sizeIncrease,
                fractionDb,
                request.threshold,
                request.displayStimulusSize + sizeIncrease,
                (calibration.maxValue + (255 shl 24)).let { it or (it shl 8) }.let { it or (it shl 16) },
                request.displayDurationNanos,
                request.responseTimeoutNanos,
                request.trialType,
                request.side
            )
        }

        // The stimulus must be at least one step brighter than the background.
        val roundedStimulusValue = stimulusValue.coerceAtLeast(1 + backgroundValue)

        // The threshold actually shown after rounding to a calibration step. It can differ from
        // request.threshold.
        val fractionDb = fractionToLogThreshold(
            calibration.getLuminance(roundedStimulusValue) / backgroundCdm2 - 1.0
        )

        // The colour is opaque gray ARGB 0xFFvvvvvv, which requires a value in 0..255. For
        // example, 0x80 becomes 0xFF808080.
        return VisualFieldTestTrialDisplayData(
            request.degX,
            request.degY,
            fractionDb,
            fractionDb,
            request.threshold,
            request.displayStimulusSize, // No size modifications necessary.
            (roundedStimulusValue + (255 shl 24)).let { it or (it shl 8) }.let { it or (it shl 16) },
            request.displayDurationNanos,
            request.responseTimeoutNanos,
            request.trialType,
            request.side
        )
    }

    /**
     * Blocks the calling thread until a stimulus expires, and never returns if none does. Only the
     * first result of a drain is returned; any others from the same drain are not.
     */
    override fun displayTrial(request: VisualFieldTestTrialDisplayData): VisualFieldTestTrialResultData {
        stimulusDisplay.addDisplayStimuli(request)
        var expiredStimuli = stimulusDisplay.drainExpiredStimuli()
        // Busy-wait until the display reports a finished stimulus.
        while (expiredStimuli.isEmpty()) {
            expiredStimuli = stimulusDisplay.drainExpiredStimuli()
        }
        return expiredStimuli.first() // guaranteed
    }
}
