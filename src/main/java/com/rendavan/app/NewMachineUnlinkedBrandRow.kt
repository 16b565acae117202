/*
 * Offers a row with no brand and no model count that opens the editor with null brand and model
 * and 2 as the last argument.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

@Composable
fun NewMachineUnlinkedBrandRow(
    catalog: CCRCatalogStore,
    sheets: Nav,
    // Opens the machine editor without a linked brand or model.
    editor: (CCRCatalogStore, Nav, String?, String?, Int) -> Unit,
) {
    BrandRow(
        null,
        null,
        title = loc("不关联品牌型号，自己填写"),
    ) { editor(catalog, sheets, null, null, 2) }
}
