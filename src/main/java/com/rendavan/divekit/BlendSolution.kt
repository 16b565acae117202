/*
 * Collects a solver outcome: a status plus an optional plan, drain pressure, failure, shortages,
 * excess, alternatives and reach, each null or empty unless set.
 */
package com.rendavan.divekit

data class BlendSolution(
    var status: Status,
    var plan: BlendPlan? = null,
    var drainTo: Double? = null,
    var failure: EqualisationFailure? = null,
    var shortages: List<BlendShortage> = emptyList(),
    var excess: BlendExcess? = null,
    var alternatives: List<BlendAlternative> = emptyList(),
    var reach: BlendReach? = null,
    var reordered: Boolean = false,
    var reorderedBecause: EqualisationFailure? = null
) {
    enum class Status {
        ready,
        needsDrain,
        cannotDrain,
        equalisation,
        shortage,
        unreachable;

        /**
         * Maps each status to a single letter, A through F in declaration order.
         */
        val letter
            get() = when (this) {
                ready -> "A"; needsDrain -> "B"; cannotDrain -> "C"
                equalisation -> "D"; shortage -> "E"; unreachable -> "F"
            }
    }
}
