/*
 * Groups a plan's steps into numbered cards, with an optional drain card numbered 0 first.
 * Consecutive cascade steps of the same gas share one card.
 */
package com.rendavan.app

import com.rendavan.divekit.BlendPlan
import com.rendavan.divekit.BlendPlanStep
import com.rendavan.divekit.Gas

/**
 * 混气计划的步骤卡片聚合：
 * cascadeIndex > 1 且与上一张卡同气体的接力步骤合并进同一张卡；
 * 换气或放气另起新卡。
 */
data class BlendCard(
    val number: Int,            // 卡片序号（放气卡为 0）
    val drain: Double?,         // 放气动作 = 目标压力 bar
    val steps: List<BlendPlanStep>
) {
    /**
     * Fill cards get +1, so drain card 0 maps to id 0 and fill card 1 to id 11, keeping ids
     * distinct.
     */
    val id: Int get() = number * 10 + (if (drain == null) 1 else 0)

    val gas: Gas? get() = steps.firstOrNull()?.gas

    /**
     * A drain card has no steps, so its end pressure is the drain target; a card with neither
     * falls back to 0.0.
     */
    val to: Double get() = steps.lastOrNull()?.pressureAfter ?: (drain ?: 0.0)

    companion object {
        fun cards(plan: BlendPlan): List<BlendCard> {
            val cards = mutableListOf<BlendCard>()
            var number = 0
            plan.drainTo?.let { cards.add(BlendCard(0, it, emptyList())) }
            for (step in plan.steps) {
                val last = cards.lastOrNull()
                // The drain card's non-null drain blocks merging, so the first fill step always
                // opens card 1.
                if (step.cascadeIndex > 1 && last != null &&
                    last.gas == step.gas && last.drain == null
                ) {
                    cards[cards.size - 1] = last.copy(steps = last.steps + step)
                } else {
                    number++
                    cards.add(BlendCard(number, null, listOf(step)))
                }
            }
            return cards
        }
    }
}
