/*
 * Builds the screen for a gas blend problem from a BlendSolution and the app's shared blender,
 * settings and blender navigation. The screen shows the current problem row, then a tinted card
 * with the summary title and the reason text. It then lists the alternatives and previews the plan
 * of the one in effect. A button stores that alternative's problem back into the blender. A status
 * row at the end reflects the blender's search state. The only local state is the id of the
 * alternative the user picked.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rendavan.divekit.BlendSolution

// Shows the blend problem, the reason, the feasible alternatives,
// the preview of the selected plan and the search status.
@Composable
private fun BlendProblemView(solution: BlendSolution) {
    val app = LocalApp.current
    val blender = app.blender
    val settings = app.settings
    val nav = app.router.blenderNav
    val problem = blender.problem
    // Holds the id of the picked alternative, or null when nothing is picked; remember keeps it
    // across recompositions of this view.
    val selectedAlternativeID = remember { mutableStateOf<String?>(null) }
    // One color drives the card background (at alpha 0.18), the warning icon tint and the title
    // text, so all three always match.
    val (title, color) = BlendResultSummary.title(solution, settings)

    AppScreen(
        title = problem.targetGas.badge,
        onBack = { nav.pop() },
    ) {
        FormSection {
            row {
                ProblemRow(blender, settings, problem)
            }
        }

        // 问题卡。
        Column(
            modifier = Modifier
                .padding(horizontal = AppLayout.inset)
                .padding(top = AppLayout.sectionSpacing)
                .background(color.copy(alpha = 0.18f), RoundedCornerShape(10.dp))
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Warning, null, modifier = Modifier.size(18.dp), tint = color)
                Spacer(Modifier.width(6.dp))
                Text(title, color = color, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(reason(solution, problem, settings), fontSize = 15.sp)
        }

        // 可行方案。
        if (solution.alternatives.isNotEmpty()) {
            // A pick only counts while it matches a feasible alternative; otherwise the
            // recommended one is used, and with no recommended one the result is null.
            val effectiveSelection = solution.alternatives.firstOrNull {
                it.id == selectedAlternativeID.value && it.feasible
            } ?: solution.alternatives.firstOrNull { it.recommended }

            FormSection(
                header = loc("可行方案"),
            ) {
                for (alternative in solution.alternatives) {
                    row {
                        AlternativeRow(alternative, selectedAlternativeID, effectiveSelection, settings, problem)
                    }
                }
            }

            // 所选方案的步骤预览。
            val previewPlan = effectiveSelection?.plan
            // Both checks are needed because an alternative can carry no plan; in either case the
            // preview and the button are both left out.
            if (effectiveSelection != null && previewPlan != null) {
                FormSection(header = loc("推荐方案预览")) {
                    // The drain row, when the plan has a drainTo target, is placed ahead of the
                    // plan steps.
                    previewPlan.drainTo?.let { drainTo ->
                        row {
                            PlanDrainRow(settings, previewPlan, drainTo)
                        }
                    }
                    for (step in previewPlan.steps) {
                        row {
                            PlanStepRow(settings, step)
                        }
                    }
                }
                AccentButton(
                    title = BlendAlternativeText.button(effectiveSelection),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppLayout.inset, vertical = 12.dp),
                ) {
                    // Hands the chosen alternative's problem to the blender, so the blender's
                    // problem becomes that alternative's problem.
                    blender.storeProblem(effectiveSelection.problem)
                    // Clears the pick so the next composition falls back to the recommended
                    // alternative instead of an old id.
                    selectedAlternativeID.value = null
                }
            }
        }

        // A null state shows nothing; if both flags are set, searching wins because it is checked
        // first.
        val state = blender.state()
        when {
            state?.searching == true -> FormSection {
                row { BlendSearchingRow() }
            }
            state?.timedOut == true -> FormSection {
                row { BlendEngineFailedRow() }
            }
        }
    }
}
