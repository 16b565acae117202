/*
 * Places GasDigitsRowContent inside a FormRow called with only its content lambda, passing the
 * store and supply through.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.BlendSupply

@Composable
fun GasDigitsFormRow(store: BlenderStore, supply: MutableState<BlendSupply>) {
    FormRow {
        GasDigitsRowContent(store, supply)
    }
}
