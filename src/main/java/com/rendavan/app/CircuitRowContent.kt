/*
 * Offers a two-option segmented choice between open circuit and rebreather, highlights the plan's
 * current circuit, and stores the picked option through model.edit.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.PlanCircuit
import com.rendavan.divekit.SavedPlan

internal class CircuitRowContent(private val plan: SavedPlan, private val model: PlanEditorModel) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() = SegmentedRow {
        // Any option other than openCircuit is titled CC.
        Segmented(
            listOf(PlanCircuit.openCircuit, PlanCircuit.rebreather),
            plan.circuit,
            label = { if (it == PlanCircuit.openCircuit) "OC" else "CC" },
            onSelect = { v -> model.edit { circuit = v } },
        )
    }
}
