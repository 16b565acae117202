/*
 * Screen that opens the model editor on an existing model, with isNew false, and pops sheets when
 * the editor's callback fires.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRModel

internal class CCRModelEditorScreen(
    private val model: CCRModel,
    private val sheets: Nav,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CCRModelEditor(model = model, isNew = false) { sheets.pop() }
    }
}
