/*
 * Shows a picker over library.ocProfiles with the current profile selected and each name run
 * through loc; a selection is written back through model.edit.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

import com.rendavan.divekit.DiveProfile

/** Dive profile picker row; choosing a profile clears the GF overrides. */
internal class PlanEditorProfileSection(
    private val library: LibraryStore,
    private val profile: DiveProfile,
    private val model: PlanEditorModel,
) {
    @Composable
    operator fun invoke() {
        val profiles = library.ocProfiles
        PickerRow(
            label = "Profile",
            options = profiles,
            selected = profile,
            fmt = { loc(it.name) },
            onSelect = { p ->
                model.edit {
                    paramsProfileID = p.id
                    // The overrides are cleared in the same edit block as the id change, so both
                    // take effect together.
                    clearGFOverrides()
                }
            }
        )
    }
}
