/*
 * Composable action row whose tap asks the catalog store to revert the given brand, found by its
 * id.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRBrand

internal class CCRBrandRevertAction(
    private val catalog: CCRCatalogStore,
    private val brand: CCRBrand,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ActionRow(loc("恢复默认")) { catalog.revertBrand(brand.id) }
    }
}
