/*
 * Shows a picker for the depth at which the deco setpoint switches, with fixed options formatted
 * by app.depth and the chosen value stored in decoSetpointDepth.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile

/** Picker for the deco setpoint switch depth (21 down to 3, step 3). */
internal class DecoDepthPickerContent(
    private val app: AppSettings,
    private val profile: MutableState<DiveProfile>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val strDecoSpDepth = loc("减压 SP 切换深度")
        // Gives 21, 18, 15, 12, 9, 6, 3 as doubles, deepest first; stepping by 3 from 21 lands
        // exactly on 3.
        val options = (21 downTo 3 step 3).map { it.toDouble() }
        val decoSpDepth = readProfile(profile).effectiveDecoSetpointDepth
        PickerRow(
            label = strDecoSpDepth,
            options = options,
            selected = decoSpDepth,
            fmt = { m -> app.depth(m) },
        ) { v -> editProfile(profile) { it.decoSetpointDepth = v } }
    }
}
