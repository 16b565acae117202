package com.rendavan.app

import com.rendavan.divekit.BailoutResult
import com.rendavan.divekit.DivePlan

/**
 * 一次 bailout 演练的结果。
 *
 * [base] 主方案（可为 null）；[scan] 场景扫描结果；[error] 错误信息（可为 null）。
 */
class DrillResult(
    val base: DivePlan?,
    val scan: List<BailoutResult>,
    val error: String?,
    val ccAt: BailoutResult? = null
)
