/*
 * Composable action row that opens an editor for the given brand by pushing a new screen onto
 * sheets.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRBrand

internal class CCRBrandEditAction(
    private val sheets: Nav,
    private val brand: CCRBrand,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ActionRow(loc("编辑品牌")) { sheets.push { CCRBrandEditorScreen(brand, sheets)() } }
    }
}
