/*
 * Shows a picker row whose tap clears the model choice and then goes back.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRModel

@Composable
internal fun CCRBrandModelPickerModelItem(
    selectedModelID: String?,
    onPick: (CCRModel?) -> Unit,
    onBack: () -> Unit,
) {
    // The null choice is reported before navigating back.
    FormRow(onClick = { onPick(null); onBack() }) { CCRBrandModelPickerContent(selectedModelID) }
}
