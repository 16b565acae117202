/*
 * Catalog list row for one model: it dims hidden models, shows their status chips and, when
 * tapped, pushes an editor screen for that model onto sheets.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.rendavan.divekit.CCRModel

internal class CCRModelRow(
    private val catalog: CCRCatalogStore,
    private val model: CCRModel,
    private val sheets: Nav,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Hidden models stay listed but at 0.55 alpha, so they can still be opened and edited.
        Box(modifier = Modifier.alpha(if (catalog.isHidden(model)) 0.55f else 1f)) {
            ModelRow(model = model, chips = { CCRModelChips(model, catalog)() }) {
                sheets.push { CCRModelEditorScreen(model, sheets)() }
            }
        }
    }
}
