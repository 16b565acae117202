/*
 * Shows supply.value.volume in a read-only label row, formatted by gNumber with an L suffix.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.BlendSupply

@Composable
fun VolumeRowContent(supply: MutableState<BlendSupply>) {
    LabelRow("水容积".loc(), "${gNumber(supply.value.volume)} L")
}
