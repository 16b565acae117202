/*
 * Shows a row for a missing brand, and tapping it calls onPick with null instead of a model id.
 */
package com.rendavan.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun NewMachineCustomModelRow(
    onPick: (String?) -> Unit,
) {
    FormRow(onClick = { onPick(null) }) {
        Text(loc("没有我的品牌? 自己添加") + " ›")
    }
}
