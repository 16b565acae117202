/*
 * Renders a danger-coloured delete row; tapping only raises the confirmation flag and deletes
 * nothing itself.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun CCRModelEditorDeleteAction(confirmDelete: MutableState<Boolean>) {
    ActionRow(loc("删除型号"), AppColors.danger) { confirmDelete.value = true }
}
