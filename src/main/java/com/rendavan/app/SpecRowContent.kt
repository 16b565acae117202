/*
 * Renders a form row that looks up the tank's spec in the library's spec table and hands the
 * result to SpecRowDetail.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rendavan.divekit.Tank

/** 规格行：按名称（去首尾空白）匹配规格表条目。 */
class SpecRowContent(
    private val library: LibraryStore,
    private val tank: MutableState<Tank>,
) {
    @Composable
    fun Content() {
            // Only the tank's spec is trimmed before comparing, and a missing match gives null.
            val spec = library.specTable.firstOrNull { it.displayName == readTank(tank).spec.trim() }
            FormRow { TankEditorSpecRowContent(spec = spec, tank = tank) }
    }
}
