/*
 * Draws one blend overview card as a row: a numbered circle, a thin separator, then a three-part
 * pressure equation. A card with a drain value shows the cylinder being let down in the start gas.
 * Any other card shows its fill steps summed into one top-up with the card's gas. Both cases build
 * their numbers from the BlendPlan and the card's own step list.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.BlendPlan

/**
 * Caution colour shared by the drain circle border, the drain equation and its label, so drain
 * cards stand out as one group.
 */
private val orange = AppColors.caution

// One card of the blend overview: the card number in a circle, then the pressure equation
// for either draining the cylinder or topping it up with the card's gas.
@Composable
private fun OverviewRow(settings: AppSettings, plan: BlendPlan, card: BlendCard, last: Boolean)
{
    // Distinct supply titles across every plan step; fill cards label their supply only when this
    // holds more than one title.
    val kinds = plan.steps.map { supplyKindTitle(it.supplyName) }.toSet()
    Row(
        Modifier
            .fillMaxWidth()
            .background(AppColors.card, RoundedCornerShape(12.dp))
            .drawBehind {
                // Vertical separator between the number circle and the equation
                val lineX = 52.dp.toPx() + 0.5f
                drawLine(AppColors.separator, Offset(lineX, 12.dp.toPx()), Offset(lineX, size.height - 12.dp.toPx()), 1.dp.toPx())
            }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            Modifier
                .size(28.dp)
                .border(1.5.dp, if (card.drain != null) orange else AppColors.secondary, CircleShape),
            contentAlignment = Alignment.Center
        ) { Text("${card.number}", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        // Holds a 1dp slot for the separator; spacedBy puts 12dp on each side of it.
        Spacer(Modifier.width(1.dp))
        val drain = card.drain
        // Reads as start − removed = left, so card.drain is the pressure left in the cylinder:
        // start 200 and drain 50 show 200 − 150 = 50, with the start gas on both ends because
        // draining keeps the mix.
        if (drain != null) {
            val startPressure = plan.startPressure
            Equation(
                settings,
                startPressure,
                "\u2212",
                startPressure - drain,
                drain,
                orange,
                {
                    GasPill(plan.startGas, compact = true)
                },
                {
                    // A drain down to 1 or less counts as emptying the cylinder and picks the
                    // first label.
                    Text(loc(if (drain <= 1) "开阀放空" else "慢慢放"), fontSize = 11.sp, color = orange)
                },
                {
                    GasPill(plan.startGas, compact = true)
                }
            )
        } else {
            val gas = card.gas
            val firstLine = card.steps.firstOrNull()
            val lastStep = card.steps.lastOrNull()
            // Without a gas or any steps, nothing is drawn beside the number.
            if (gas != null && firstLine != null && lastStep != null) {
                // Rebuilds the pressure before the card from its first step: ended at 80 after
                // adding 30 gives 50, and a last step ending at 120 then shows 50 + 70 = 120.
                val pressureBefore = firstLine.pressureAfter - firstLine.added
                Equation(
                    settings,
                    pressureBefore,
                    "+",
                    lastStep.pressureAfter - pressureBefore,
                    lastStep.pressureAfter,
                    Color.White,
                    {
                        GasPill(gasBefore(card, plan), compact = true)
                    },
                    {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            GasPill(gas, compact = true)
                            if (kinds.size > 1) {
                                Text(supplyKindTitle(firstLine.supplyName), fontSize = 11.sp, color = AppColors.secondary, softWrap = false, maxLines = 1, modifier = Modifier.shrinkToFit())
                            }
                        }
                    },
                    {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Mix after the last step; on the last card it also carries the final
                            // gas label.
                            GasPill(lastStep.mixAfter, compact = true)
                            if (last) Text(loc("最终气体"), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = AppColors.success)
                        }
                    }
                )
            }
        }
    }
}
