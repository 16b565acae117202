/*
 * Shows status chips for a model, each decided separately from the model's own flag or the catalog
 * store.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRModel

internal class CCRModelChips(
    private val model: CCRModel,
    private val catalog: CCRCatalogStore,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The three checks are independent, so anywhere from zero to three chips appear.
        if (model.isCustom) CCRChip(loc("自建"))
        if (catalog.isEditedModel(model.id)) CCRChip(loc("已修改"))
        if (catalog.isHidden(model)) CCRChip(loc("已隐藏"))
    }
}
