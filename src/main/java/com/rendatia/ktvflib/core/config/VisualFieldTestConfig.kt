package com.rendatia.ktvflib.core.config

import java.io.Serializable

/**
 *  **EN**
 *  Immutable configuration for a visual-field test session. Combines the
 *  patient, eye selection, grid pattern, strategy, stimulation point list,
 *  background luminance, display settings and extra parameters in a single
 *  snapshot. The [DUMMY] instance on the companion is a placeholder
 *  configuration.
 *
 *  **ZH**
 *  视野测试会话的不可变配置——把受试者、眼别、格点、策略、刺激点列表、背景亮度、
 *  显示设置及额外参数合并为单个对象。[DUMMY] 为占位配置。
 */
data class VisualFieldTestConfig(
    val patient: VisualFieldTestPatient,
    val side: VisualFieldTestSide,
    val pattern: VisualFieldTestPattern,
    val testPoints: List<VisualFieldTestPointConfig>,
    val strategyName: String,
    val backgroundLuminance: Double = 10.0,
    val display: VisualFieldTestDisplaySystem,
    // Additional key/value parameters; empty by default.
    val extras: Map<String, Any> = emptyMap(),
) : Serializable {
  /**
   * Serializing any config with Java serialization needs every extras value and nested field to be
   * serializable too.
   */
  companion object {
    /**
     * Holds no test points and an empty strategy name, and keeps the default background luminance
     * of 10.0.
     */
    val DUMMY = VisualFieldTestConfig(
      patient = VisualFieldTestPatient(),
      side = VisualFieldTestSide.RIGHT,
      pattern = VisualFieldTestPattern.P24D2,
      testPoints = emptyList(),
      strategyName = "",
      display = VisualFieldTestDisplaySystem(),
    )
  }
}
