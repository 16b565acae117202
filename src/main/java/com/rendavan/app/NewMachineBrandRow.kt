/*
 * Lists one brand with its model count, and tapping it pushes that brand's model list as a new
 * sheet.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRBrand
import com.rendavan.divekit.CCRCatalog

@Composable
fun NewMachineBrandRow(
    brand: CCRBrand,
    snapshot: CCRCatalog,
    sheets: Nav,
    catalog: CCRCatalogStore,
    // Opens the machine editor for the picked brand and model.
    editor: (CCRCatalogStore, Nav, String?, String?, Int) -> Unit,
) {
    BrandRow(brand, snapshot.models(brand.id).size, onClick = {
        sheets.push {
            // A picked model id goes to the editor with this brand and 3 as the last argument;
            // going back pops this sheet.
            NewMachineModelList(brand.id, { modelId -> editor(catalog, sheets, brand.id, modelId, 3) }) { sheets.pop() }
        }
    })
}
