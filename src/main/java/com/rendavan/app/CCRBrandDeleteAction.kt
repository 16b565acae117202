/*
 * Danger-colored action row whose tap only sets the shared confirmDelete flag to true; it deletes
 * nothing itself.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CCRBrandDeleteAction(
    private val confirmDelete: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ActionRow(loc("删除品牌"), color = AppColors.danger) { confirmDelete.value = true }
    }
}
