/*
 * Models one blending stage: either a fill driven by a divekit plan step, or a drain with no plan.
 * done, actual and originalAdded are mutable so progress can be recorded on the stage.
 */
package com.rendavan.app

import com.rendavan.divekit.BlendPlanStep
import com.rendavan.divekit.Gas
import com.rendavan.divekit.newId

// MARK: - 阶段

/**
 * 一个阶段：一次加压（有计划步骤）或一次排气（[plan] 为 null）。
 *
 * [card] 为卡片编号。
 */
data class LiveStep(
    val id: String = newId(),
    /** 来自 divekit 的计划步骤；null 即排气。 */
    val plan: BlendPlanStep?,
    val target: Double,
    val card: Int,
    /** 原计划中该步增加的压力。 */
    var originalAdded: Double? = null,
    var done: Boolean = false,
    var actual: Double? = null
) {
    /**
     * Both values derive from plan, so a drain always has a null gas.
     */
    val isDrain: Boolean get() = plan == null
    val gas: Gas? get() = plan?.gas
}
