/*
 * Renders a segmented picker over every BlendSupply.Kind and writes the chosen kind into
 * supplyState. Choosing cylinder keeps any existing tankID and opens the cylinder picker only when
 * none is set; any other kind clears tankID. Reselecting the current kind does nothing.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rendavan.divekit.BlendSupply

@Composable
internal fun KindSegmentedContent(
    router: Router,
    targetTankId: String?,
    supplyState: MutableState<BlendSupply>,
) {
    val options = BlendSupply.Kind.entries
    val selected = supplyState.value.kind
    val label = remember { { it: BlendSupply.Kind -> loc(it.title) } }
    val onSelect = remember(router, targetTankId) {
        { it: BlendSupply.Kind ->
            if (it != supplyState.value.kind) {
                if (it == BlendSupply.Kind.cylinder) {
                    // The kind is written first, so supplyState already holds cylinder when
                    // pickCylinder is called.
                    supplyState.value = supplyState.value.copy(kind = it)
                    if (supplyState.value.tankID == null) {
                        pickCylinder(router, targetTankId, supplyState)
                    }
                } else {
                    supplyState.value = supplyState.value.copy(kind = it, tankID = null)
                }
            }
            Unit
        }
    }
    Segmented(
        options = options,
        selected = selected,
        label = label,
        onSelect = onSelect,
    )
}
