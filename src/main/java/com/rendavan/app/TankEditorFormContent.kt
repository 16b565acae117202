/*
 * Lays out the tank spec search. A text field takes the row's spare width, and a match button
 * passes the typed text and the editor states to lookupSpec.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.rendavan.divekit.SpecMatch
import com.rendavan.divekit.Tank

@Composable
internal fun RowScope.TankEditorFormContent(
    library: LibraryStore,
    tank: MutableState<Tank>,
    specText: MutableState<String>,
    noMatch: MutableState<Boolean>,
    specChoices: MutableState<List<SpecMatch>?>,
) {
    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        TextFieldRow(
            hint = loc("品牌 + 型号，如 S80、Luxfer S80、12 L、LP85"),
            value = specText.value,
            onValueChange = { specText.value = it },
        )
    }
    // The button is disabled for empty or whitespace-only text, so lookupSpec never receives a
    // blank query.
    BarButton(loc("匹配"), enabled = specText.value.isNotBlank()) {
        tank.lookupSpec(library, specText, noMatch, specChoices)
    }
}
