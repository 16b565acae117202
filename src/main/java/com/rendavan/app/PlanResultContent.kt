/*
 * Renders a computed dive plan as a composable: a one-line summary of runtime, time to surface,
 * first stop, CNS, OTU and GF, followed by the runtime table. The class holds the plan, its
 * computation and the editing context, and Compose calls it as a function. Gas-switch marks in the
 * table are resolved through switchContext against the saved plan, profile, settings and plan.
 * Tapping a mark that has a context opens the switch editor through editSwitch with the router and
 * model.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.rendavan.divekit.DiveEnvironment
import com.rendavan.divekit.DivePlan
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.GasSwitchMark
import com.rendavan.divekit.ICDCheck
import com.rendavan.divekit.PlanComputation
import com.rendavan.divekit.RuntimeFormat
import com.rendavan.divekit.SavedPlan

internal class PlanResultContent(
    val plan: DivePlan,
    val inDay: Boolean,
    val computation: PlanComputation,
    val settings: AppSettings,
    val environment: DiveEnvironment,
    val savedPlan: SavedPlan,
    val profile: DiveProfile,
    val router: Router,
    val model: PlanEditorModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(horizontal = 8.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // 首停深度；无首停时显示免减压极限
            val firstStop = plan.firstStopDepth?.let { settings.depth(it) } ?: plan.noDecoLimit?.let { limit ->
                if (limit >= 999.0) "NDL > 999" else "NDL ${limit.toInt()} min"
            } ?: loc("免减压")
            // When there is no first stop, a limit of 999 or more shows as "NDL > 999", and
            // anything lower is cut to whole minutes, so 42.7 becomes "NDL 42 min". CNS turns the
            // danger colour above 80 %, and OTU turns it when the day total passes 300. When inDay
            // is set, OTU shows this dive's added units followed by the day total.
            val summary = listOf(
                SummaryItem("RT", "${RuntimeFormat.clock(plan.runtime)} min"),
                SummaryItem("TTS", "${RuntimeFormat.duration(plan.timeToSurface)} min"),
                SummaryItem(loc("首停"), firstStop),
                SummaryItem("CNS", "${displayInt(plan.cns)} %", if (plan.cns > 80.0) AppColors.danger else Color.White),
                SummaryItem("OTU", if (inDay) "+" + displayInt(plan.otu) + " / " + locf("今日 %@", "${displayInt(plan.otuDay)}") else "${displayInt(plan.otu)}", if (plan.otuDay > 300.0) AppColors.danger else Color.White),
                SummaryItem("GF", computation.gf.label),
            )
            RuntimeSummaryLine(summary)
            val rows = plan.rows
            // These warnings depend only on the computation and environment, and they go straight
            // to the table.
            val warnings = ICDCheck.warnings(computation, environment)
            // The remember keys keep the lambda the same object across recompositions until an
            // input changes. A mark counts as a switch only when switchContext resolves it.
            val hasSwitch = remember(savedPlan, profile, settings, plan) {
                { mark: GasSwitchMark ->
                    switchContext(savedPlan, profile, settings, mark, plan) != null
                }
            }
            // A mark is user-placed when any override in the saved plan names the same gas. The
            // lambda reads only savedPlan, so that is its only key.
            val hasUserPoint = remember(savedPlan) {
                { mark: GasSwitchMark ->
                    savedPlan.switchOverrides.any { it.gas == mark.gas }
                }
            }
            // Router and model are keys because the lambda passes them to editSwitch. The context
            // is resolved again at tap time, and a null context ignores the tap.
            val onSwitchTap = remember(savedPlan, profile, settings, plan, router, model) {
                { mark: GasSwitchMark ->
                    val context = switchContext(savedPlan, profile, settings, mark, plan)
                    if (context != null) {
                        editSwitch(router, model, context)
                    }
                    // The explicit Unit fixes the lambda's return type regardless of the if
                    // branch.
                    Unit
                }
            }
            RuntimeTable(settings, rows, warnings, hasSwitch = hasSwitch, hasUserPoint = hasUserPoint, onSwitchTap = onSwitchTap)
        }
    }
}
