package com.rendatia.ktvflib.core.config

/** 视野测试点位的结果概览。*/
data class VisualFieldTestPointResultSummary(
  /** 当前点位的配置。*/
  val config: VisualFieldTestPointConfig,
  /** 当前点位是否已经完成测量。*/
  val terminated: Boolean,
  val nextTrialThreshold: Double,
  /** 当前点位测量中得到的 threshold 估计（无论是否已经终止）。*/
  val currentThresholdEstimate: Double,
  /** 点位「已经终止」时的最终输出。*/
  val outputThresholdEstimate: Double,
  /** threshold 的字符串表示。*/
  val outputThresholdString: String = "%.0f".format(currentThresholdEstimate),
  /** 点位是否处于启动状态。*/
  val enabled: Boolean,
  val extras: Map<String, Any> = mapOf(),
)
