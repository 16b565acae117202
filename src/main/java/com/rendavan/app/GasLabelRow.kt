/*
 * Displays the tank's gasLabel in a LabelRow titled with the localized gas caption.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.Tank

@Composable
internal fun GasLabelRow(state: MutableState<Tank>) {
    LabelRow(loc("气体"), tankOf(state).gasLabel)
}
