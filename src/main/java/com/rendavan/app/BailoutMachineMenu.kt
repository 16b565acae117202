/*
 * Renders the bailout machine dropdown from the library store's machines and sends each pick to
 * the editor model as a JSON round-trip copy.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.diveJson

/** Bailout machine picker: skips the primary machine, offers bailout-capable machines and the current pick. */
internal class BailoutMachineMenu(
    private val settings: AppSettings,
    private val store: LibraryStore,
    private val profile: DiveProfile,
    private val model: PlanEditorModel,
    private val plan: SavedPlan,
) {
    @Composable
    fun Content() {
        MachineMenuRow(
            settings = settings,
            options = store.machines.filter { it.id != plan.machine?.id && (it.canBeBailout || it.id == profile.id) },
            profile = profile,
            placeholder = "",
            onSelect = { picked ->
                model.edit { selectBailoutMachine(diveJson.decodeFromString(DiveProfile.serializer(), diveJson.encodeToString(DiveProfile.serializer(), picked))) }
            },
        )
    }
}
