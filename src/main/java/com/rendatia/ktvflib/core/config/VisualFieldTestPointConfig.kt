/*
 * Holds one serializable visual field test point: its position in degrees, its pretest estimate,
 * flags, side and a dB cutoff range that is checked when the point is built.
 */
package com.rendatia.ktvflib.core.config

import java.io.Serializable

/** 视野测试点位的配置。*/
data class VisualFieldTestPointConfig(
  val index: Int,
  val degX: Double,
  val degY: Double,
  val pretestInitialEstimate: Double,
  @get:JvmName("isBlindspot")
  val isBlindspot: Boolean = false,
  @get:JvmName("isOutput")
  val isOutput: Boolean = true,
  val side: VisualFieldTestSide = VisualFieldTestSide.RIGHT,
  val highDbCutoff: Double = 33.0,
  val lowDbCutoff: Double = 0.0,
  val pretestStandardDeviation: Double = 0.0,
) : Serializable {
  init {
    // Throws IllegalArgumentException when highDbCutoff is below lowDbCutoff; equal cutoffs pass,
    // and the defaults 33.0 and 0.0 pass.
    require(highDbCutoff >= lowDbCutoff)
  }
}
