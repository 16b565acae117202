/*
 * Planner failures as a sealed Exception hierarchy, so callers can throw them and match every
 * case.
 */
package com.rendavan.divekit

sealed class PlannerError : Exception() {
    data object NoLevels : PlannerError()
    data class InvalidGas(val gas: Gas) : PlannerError()
    data object NoBailoutGas : PlannerError()
    data object DecoTooLong : PlannerError()
}
