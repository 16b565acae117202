/*
 * Supplies the editor bar's copy and save buttons. Copy appears only for an already saved profile
 * and just sets the askCopy flag. Save works on a JSON copy of the current profile, so the editor
 * state itself is never mutated.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.diveJson

internal class ProfileEditorRowContent(private val isSaved: Boolean, private val isValid: Boolean, private val library: LibraryStore, private val onBack: () -> Unit, private val askCopy: MutableState<Boolean>, private val profile: MutableState<DiveProfile>) {
    @Composable
    fun RowScope.Content() {
        if (isSaved)      BarButton(loc("复制"), isValid) { askCopy.value = true }
        BarButton(loc("保存"), isValid, true) { saveProfile(library, onBack, profile) }
    }
}

private fun saveProfile(store: LibraryStore, onBack: () -> Unit, state: MutableState<DiveProfile>) {
    val profile = state.value
    // Deep copy through a JSON round-trip before mutating
    val str = diveJson.encodeToString(DiveProfile.Companion.serializer(), profile)
    val copy = diveJson.decodeFromString(DiveProfile.Companion.serializer(), str)

    // The name is trimmed and the values clamped before upsert, and both happen before onBack. So
    // the stored profile is already normalized when the editor closes.
    copy.name = copy.name.trim()
    store.upsert(copy.clampedValues())
    onBack()
}
