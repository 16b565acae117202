/*
 * Shows an OC/CC bailout toggle for a saved plan and writes the choice through the editor model's
 * edit block. Choosing CC while no bailout machine is set first installs a copy of the first
 * offered profile.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.diveJson

internal class BailoutSegmentedSection(
    private val draft: SavedPlan,
    private val model: PlanEditorModel,
    private val choices: List<DiveProfile>,
) {
    @Composable
    fun Content() {
        SegmentedRow {
            Segmented(
                options = listOf(false, true),
                selected = draft.usesCCBailout,
                label = { loc(if (it) "CC 逃生" else "OC 逃生") },
                onSelect = { isCC ->
                    model.edit {
                        // Switching to CC without a bailout machine picks a copy of the first choice
                        if (isCC && bailoutMachine == null) {
                            // Encoding and then decoding with diveJson gives a separate object, so
                            // later edits to the bailout machine leave the entry in choices
                            // untouched. An empty list selects nothing.
                            choices.firstOrNull()?.let { p ->
                                selectBailoutMachine(
                                    diveJson.decodeFromString(
                                        DiveProfile.serializer(),
                                        diveJson.encodeToString(DiveProfile.serializer(), p),
                                    ),
                                )
                            }
                        }
                        // This flag is set in every case, even when no machine could be chosen.
                        bailoutToCC = isCC
                    }
                },
            )
        }
    }
}
