/*
 * Wraps TankRowContent in a FormRow whose tap calls pickCylinder with the router, targetTankID and
 * the shared supply state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.Tank

@Composable
fun TankFormRow(
    targetTankID: String,
    router: Router,
    supply: MutableState<BlendSupply>,
    tank: Tank?
) {
    FormRow({ pickCylinder(router, targetTankID, supply) }) {
        TankRowContent(tank)
    }
}
