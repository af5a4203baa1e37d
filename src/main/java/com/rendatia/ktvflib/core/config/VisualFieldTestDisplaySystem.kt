/*
 * Describes a display system as a serializable value: lens distances, per-colour distortion
 * coefficients, host device identity and which eye's fixation is active, with every field
 * defaulting to empty, zero or false.
 */
package com.rendatia.ktvflib.core.config

import java.io.Serializable

data class VisualFieldTestDisplaySystem(
    val vendor: String = "",
    val model: String = "",
    val screenToLensDistance: Double = 0.0,
    val interLensDistance: Double = 0.0,
    val trayToLensDistance: Double = 0.0,

    val distortionCoefficientsRed: List<Double> = listOf(),
    val distortionCoefficientsGreen: List<Double> = listOf(),
    val distortionCoefficientsBlue: List<Double> = listOf(),

    val deviceManufacturer: String = "",
    val deviceModel: String = "",
    val deviceId: String = "",

    val fixationRightActive: Boolean = false,
    val fixationLeftActive: Boolean = false,
) : Serializable
