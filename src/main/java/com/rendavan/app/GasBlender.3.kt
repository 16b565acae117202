/*
 * Pushes a sheet that edits one blend supply. Saving a cylinder whose pressure differs from its
 * library tank's by more than 0.05 stores a rounded copy of that tank, then puts the edited supply
 * into the blender problem. Back pops the sheet.
 */
package com.rendavan.app

import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.Tank
import com.rendavan.divekit.diveJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlin.math.abs

// Opens the supply editor sheet and wires its save and back actions to the stores and router.
fun openSupplyEditor(state: AppState, s: BlendSupply) {
    val blender = state.blender
    val library = state.library
    val router = state.router
    router.sheets.push {
        BlendSupplyEditor(
            s, blender.tankID,
            onSave = { edited ->
                // Saving a cylinder's pressure writes it through to the matching library tank.
                val tid = edited.tankID
                if (edited.kind == BlendSupply.Kind.cylinder && tid != null) {
                    // If no library tank has this id, the write-through is skipped. A null
                    // filledPressure falls back to workingPressure for the comparison.
                    library.tanks.firstOrNull { it.id == tid }?.let { tk ->
                        if (abs((tk.filledPressure ?: tk.workingPressure) - edited.pressure) > 0.05) {
                            // Copy the tank through JSON so the library gets a new instance.
                            val copy = diveJson.decodeFromString<Tank>(diveJson.encodeToString(tk))
                            // This rounds to one decimal: 207.46 becomes 2074.6, which rounds to
                            // 2075 and gives 207.5.
                            copy.filledPressure = Math.round(edited.pressure * 10) / 10.0
                            library.upsert(copy)
                        }
                    }
                }
                val sups = blender.problem.supplies
                blender.editProblem { supplies = if (sups.any { p -> p.id == edited.id })
                        // A matching id is replaced in place, keeping list order. A new id is
                        // appended at the end.
                        sups.map { p -> if (p.id == edited.id) edited else p } else sups + edited }
            },
            onBack = { router.sheets.pop() },
        )
    }
}
