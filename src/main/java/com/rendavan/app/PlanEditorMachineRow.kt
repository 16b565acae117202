/*
 * Offers a menu of the library's CC machines for the current plan. Choosing one first stores its
 * id in preferences as the last plan machine. It then applies a JSON-copied machine to the plan
 * through the editor model.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.diveJson

@Composable
internal fun PlanEditorMachineRow(
    settings: AppSettings,
    library: LibraryStore,
    plan: SavedPlan,
    state: AppState,
    model: PlanEditorModel,
) {
    // The selected value comes from plan.machine, so the menu shows the plan's current machine
    // rather than the one saved in preferences.
    MachineMenuRow(
        settings = settings,
        options = library.machines,
        profile = plan.machine,
        placeholder = loc("\u9009\u62e9 CC \u673a\u5668"),
        onSelect = { machine: DiveProfile ->
            state.prefs.edit().putString(LAST_MACHINE_KEY, machine.id).apply()
            model.edit {
                // Round-trip through JSON so the plan gets its own copy of the machine.
                selectMachine(
                    diveJson.decodeFromString(
                        DiveProfile.serializer(),
                        diveJson.encodeToString(DiveProfile.serializer(), machine),
                    ),
                )
            }
        },
    )
}
