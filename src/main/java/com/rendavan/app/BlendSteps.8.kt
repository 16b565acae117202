/*
 * Works out which gas a blend card starts from and draws a three-column pressure equation for it.
 * The gas lookup finds the card's first step inside the whole plan. The equation row splits its
 * space evenly between the before, added and after values.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope
import com.rendavan.divekit.BlendPlan
import com.rendavan.divekit.BlendPlanStep
import com.rendavan.divekit.Gas

// Gas in the cylinder before the card's first step: the previous step's mix, or the start gas.
private fun OverviewRow_gasBefore(card: BlendCard, plan: BlendPlan): Gas {
    // An empty card has no first step, so it starts from the plan's start gas.
    val firstStep = card.steps.firstOrNull() ?: return plan.startGas
    // If the step is not in the plan, indexOf gives -1 and the start gas is used. If the plan's
    // first step matches, index 0 also gives the start gas. A card starting at plan index 3 takes
    // step 2's mixAfter.
    val idx = plan.steps.indexOf(firstStep)
    return if (idx > 0) plan.steps[idx - 1].mixAfter else plan.startGas
}

// "before <op> added = after" row in pressure units; the result number is emphasised.
@Composable
private fun RowScope.Equation(
    settings: AppSettings,
    before: Double,
    opSymbol: String,
    addedBar: Double,
    afterBar: Double,
    afterColor: Color,
    labelBefore: @Composable () -> Unit,
    labelAdded: @Composable () -> Unit,
    labelAfter: @Composable () -> Unit,
) {
    // The unit symbol is read once and passed to all three numbers.
    val s = settings.units.pressure.symbol
    // Each of the three columns has weight 1f, so they share the width equally. The operator texts
    // keep only their natural width.
    Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            EquationNum(settings, s, before, false, Color.White)
            labelBefore()
        }
        Text(opSymbol, color = AppColors.Secondary, fontSize = 18.sp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // The added amount uses afterColor, the same colour as the result. Only the before
            // value is drawn in white.
            EquationNum(settings, s, addedBar, false, afterColor)
            labelAdded()
        }
        Text("=", color = AppColors.Secondary, fontSize = 18.sp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            EquationNum(settings, s, afterBar, true, afterColor)
            labelAfter()
        }
    }
}
