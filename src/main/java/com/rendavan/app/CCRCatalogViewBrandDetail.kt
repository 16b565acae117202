/*
 * Shows a brand's detail view by its id and pops the sheet stack when that view closes.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRBrand

@Composable
internal fun CCRCatalogViewBrandDetail(brand: CCRBrand, sheets: Nav) {
    CCRBrandDetailView(brandID = brand.id, onClose = { sheets.pop() })
}
