/*
 * Builds one row of a blend-supply list, marking it first or last by its index in shown and
 * wrapping each row action as a remembered callback for SupplyRow. Toggling and reordering rewrite
 * blenderStore's supplies; delete only records the supply in the shared deleting state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rendavan.divekit.BlendSupply

@Composable
internal fun SupplyRowContent(
    settings: AppSettings,
    store: LibraryStore,
    supply: BlendSupply,
    custom: Boolean,
    i: Int,
    shown: List<BlendSupply>,
    onEdit: (BlendSupply) -> Unit,
    blenderStore: BlenderStore,
    deleting: MutableState<BlendSupply?>,
) {
    val first = i == 0
    val last = i == shown.lastIndex
    val onEditRow = remember(onEdit, supply) { { onEdit(supply) } }
    val onDelete = remember(supply) { { deleting.value = supply; Unit } }
    val onToggle = remember(blenderStore, supply) {
        { v: Boolean ->
            blenderStore.editProblem {
                supplies = supplies.map { if (it.id == supply.id) it.copy(enabled = v) else it }
            }
            Unit
        }
    }
    val onMove = remember(blenderStore, supply) {
        { delta: Int ->
            blenderStore.editProblem {
                val list = supplies.toMutableList()
                // Reordering finds the supply by id in the store's full supplies list, not in
                // shown; for [A, B, C], moving B by -1 gives [B, A, C], and an out-of-range target
                // keeps the order.
                val idx = list.indexOfFirst { it.id == supply.id }
                val newIdx = idx + delta
                if (newIdx >= 0 && newIdx < list.size) {
                    list.add(newIdx, list.removeAt(idx))
                }
                supplies = list
            }
            Unit
        }
    }
    SupplyRow(
        app = settings,
        library = store,
        s = supply,
        canMove = custom,
        first = first,
        last = last,
        onClick = onEditRow,
        onLongPress = onDelete,
        onToggle = onToggle,
        onMove = onMove,
    )
}
