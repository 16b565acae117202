/*
 * Opens the brand editor on a fresh custom brand with a newly generated id and an empty name, and
 * pops the sheet when the editor closes.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRBrand

@Composable
internal fun CCRCatalogViewNewBrand(sheets: Nav) {
    val newBrand = CCRBrand(id = CCRCatalogStore.newID(), name = "", custom = true)
    CCRBrandEditor(initial = newBrand, isNew = true, onClose = { sheets.pop() })
}
