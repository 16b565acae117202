/*
 * Places the supply kind picker inside a SegmentedRow, passing router, target tank id and supply
 * state through unchanged.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.BlendSupply

@Composable
internal fun KindSegmentedRowContent(
    router: Router,
    targetTankId: String?,
    supplyState: MutableState<BlendSupply>,
) {
    SegmentedRow {
        KindSegmentedContent(router, targetTankId, supplyState)
    }
}
