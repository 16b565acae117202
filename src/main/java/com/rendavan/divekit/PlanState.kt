/*
 * Pairs a tissue state with the depth it applies to.
 */
package com.rendavan.divekit

data class PlanState(val tissues: TissueState, val depth: Double)
