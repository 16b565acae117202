/*
 * Binds a yes/no row for whether manufacturer buoyancy data exists to caller-owned Boolean state,
 * writing each toggle straight back.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 浮力开关 */
internal class SpecEditorBuoyancyToggle(private val hasBuoyancyState: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        ToggleRow(loc("有厂商浮力数据"), hasBuoyancyState.value) { hasBuoyancyState.value = it }
    }
}
