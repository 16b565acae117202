/*
 * Renders the tank editor's action buttons in a row: a copy button shown only when inLibrary is
 * true, and a save button. Both are disabled when canSave is false, and both call saveTank before
 * doing anything else.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.Tank
import com.rendavan.divekit.diveJson
import com.rendavan.divekit.insert
import com.rendavan.divekit.newId
import com.rendavan.divekit.nowMillis
import kotlinx.serialization.encodeToString

@Composable
internal fun RowScope.TankEditorBarContent(
    inLibrary: Boolean,
    canSave: Boolean,
    onBack: () -> Unit,
    library: LibraryStore,
    tank: MutableState<Tank>,
    specText: MutableState<String>,
    original: MutableState<Tank>,
    onSave: ((Tank) -> Unit)?,
) {
    if (inLibrary) {
        BarButton(loc("复制"), enabled = canSave) {
            // The duplicate is built from what saveTank returns, not from the unsaved fields.
            val saved = tank.save(library, specText)
            // Deep copy through a JSON round trip
            val copy = diveJson.decodeFromString<Tank>(diveJson.encodeToString(saved)).also {
                it.id = newId()
                it.modifiedAt = nowMillis()
                // A tank with a note gets a derived copy name, and any other copy gets an empty
                // name.
                it.name = if (saved.hasNote) defaultCopyName(saved.name) else ""
            }
            // A new list is assigned to library.tanks rather than changing the existing list in
            // place.
            val list = library.tanks.toMutableList()
            insert(list, copy, saved.id)
            library.setTanks(list)
            // Both states now hold the copy, so the editor carries on with the duplicate as its
            // new baseline.
            tank.value = copy
            original.value = copy
        }
    }
    BarButton(loc("保存"), enabled = canSave, true) {
        val saved = tank.save(library, specText)
        // The callback is skipped when it is null, and it always runs before onBack.
        onSave?.invoke(saved)
        onBack()
    }
}
