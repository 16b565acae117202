/*
 * Draws one catalog brand row with its model count; a tap pushes that brand's detail sheet onto
 * the same sheet stack.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRBrand
import com.rendavan.divekit.CCRCatalog

@Composable
internal fun CCRCatalogViewBrandItem(all: CCRCatalog, brand: CCRBrand, sheets: Nav) {
    BrandRow(brand = brand,
        modelCount = all.models(brand.id).size,
        subtitle = listOfNotNull(brand.company, brand.country).filter { it.isNotEmpty() }.joinToString(" · "),
        isCustom = brand.isCustom(),
        onClick = { sheets.push { CCRCatalogViewBrandDetail(brand = brand, sheets = sheets) } })
}
