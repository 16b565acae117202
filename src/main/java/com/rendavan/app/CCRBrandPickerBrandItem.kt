/*
 * Draws one brand in the brand picker with the number of models the catalog holds for it, and
 * marks it when its id matches the current selection.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRBrand
import com.rendavan.divekit.CCRCatalog

@Composable
internal fun CCRBrandPickerBrandItem(
    brand: CCRBrand,
    catalog: CCRCatalog,
    selectedBrandID: String?,
    onPick: (CCRBrand?) -> Unit,
    onBack: () -> Unit,
) {
    val count = catalog.models(brand.id).size
    // A tap picks this brand and then returns.
    BrandRow(brand, count, brand.id == selectedBrandID, onClick = { onPick(brand); onBack() })
}
