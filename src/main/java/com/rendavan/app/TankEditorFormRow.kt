/*
 * Wraps the spec search content in a FormRow and passes the library and all editor states through
 * unchanged. TankEditorFormContent is a RowScope extension, so it can only be called inside this
 * row content.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.SpecMatch
import com.rendavan.divekit.Tank

@Composable
internal fun TankEditorFormRow(
    library: LibraryStore,
    tank: MutableState<Tank>,
    specText: MutableState<String>,
    noMatch: MutableState<Boolean>,
    specChoices: MutableState<List<SpecMatch>?>,
) {
    FormRow {
        TankEditorFormContent(
            library = library,
            tank = tank,
            specText = specText,
            noMatch = noMatch,
            specChoices = specChoices
        )
    }
}
