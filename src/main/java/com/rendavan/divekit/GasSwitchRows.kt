/*
 * Pairs each runtime row with its predecessor, classifies that transition, and emits one mark per
 * changed pair, so fewer than two rows give an empty list.
 */
package com.rendavan.divekit

/** Derives gas-switch marks (open-circuit gas changes, bailouts and setpoint increases) from
 *  consecutive runtime rows. */
object GasSwitchRows {

    /** Compares each row with the one before it. The mark takes its depth and ppO2 from the row's
     *  start values when present, and its runtime from the previous row. */
    fun marks(rows: List<RuntimeRow>): List<GasSwitchMark> = buildList {
        for (i in 1 until rows.size) {
            val prev = rows[i - 1]
            val at = rows[i]
            val prevSet = prev.setpoint
            val atSet = at.setpoint
            // Branches are tried in order: leaving the loop is a bailout, while going from open
            // circuit to the loop matches nothing. Two loop rows compare setpoints before ppO2.
            val kind = when {
                prev.isLoop && !at.isLoop -> GasSwitchMark.Kind.Bailout
                !prev.isLoop && !at.isLoop && prev.gas != at.gas -> GasSwitchMark.Kind.GasChange
                prev.isLoop && at.isLoop && prevSet != null && atSet != null -> {
                    // Only a rise of more than 0.005 counts, so 1.2 to 1.3 marks Setpoint(1.3),
                    // while 1.2 to 1.204 or any drop gives null.
                    if (atSet > prevSet + 0.005) GasSwitchMark.Kind.Setpoint(atSet)
                    else null
                }
                // Reached only when a loop row lacks a setpoint: ppO2 rising from 1.2 to 1.3 at
                // equal or shallower depth marks.
                prev.isLoop && at.isLoop && at.ppO2 > prev.ppO2 + 0.05 && at.depth <= prev.depth ->
                    GasSwitchMark.Kind.Setpoint(at.ppO2)
                else -> null
            } ?: continue
            add(
                GasSwitchMark(
                    kind = kind,
                    depth = at.startDepth ?: at.depth,
                    runtime = prev.runtime,
                    gas = at.gas,
                    ppO2 = at.startPPO2 ?: at.ppO2,
                    beforeRow = i,
                    previousSetpoint = if (kind is GasSwitchMark.Kind.Setpoint) prev.setpoint else null,
                    minutes = if (at.kind == RuntimeRow.Kind.stop) at.switchMinutes else 0.0,
                ),
            )
        }
    }
}
