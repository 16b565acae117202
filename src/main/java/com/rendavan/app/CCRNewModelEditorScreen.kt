/*
 * Screen for adding a model under a brand: it builds a custom model with a fresh id and default
 * settings, then opens the editor in new mode, popping sheets when done.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRBrand
import com.rendavan.divekit.CCRModel
import com.rendavan.divekit.CCRMount
import com.rendavan.divekit.CCRType

internal class CCRNewModelEditorScreen(
    private val brand: CCRBrand,
    private val sheets: Nav,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The name starts empty; isCustom true is what makes the custom chip appear for this model
        // in the list.
        val model = CCRModel(
            id = CCRCatalogStore.newID(),
            brand = brand.id,
            model = "",
            type = CCRType.eCCR,
            mount = CCRMount.back,
            sp = listOf(0.7, 1.3),
            custom = true,
        )
        CCRModelEditor(model = model, isNew = true) { sheets.pop() }
    }
}
