/*
 * Renders the gas steps of a blend plan with Compose, picking a visual state for each step from
 * its flags and laying out a start-to-target transition. Both functions are stateless, so callers
 * pass the gas, the flags and the values on every recomposition.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.Gas

// A single gas tile shows either a gas pill or a status box; a route row lays out
// a start gas and a target gas with an arrow between them.

@Composable
fun BlendGasTile(gas: Gas?, active: Boolean = false, done: Boolean = false, tileSize: Dp = 32.dp) {
    // The pill appears only for a known gas that is neither active nor done; a null gas always
    // falls through to the status box, even with both flags false.
    if (gas != null && !active && !done) {
        GasPill(gas, showIcon = true)
    } else {
        // The done flag wins over active: done gives the success color with a check mark, and any
        // other case gives the caution color with a down arrow.
        Box(
            modifier = Modifier.size(tileSize).background(if (done) AppColors.success else AppColors.caution, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (done) "✓" else "↓", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun BlendRouteRow(app: AppSettings, start: Gas, startValue: Double, target: Gas, targetValue: Double) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            GasPill(start, compact = true)
            Text(app.p1(startValue), fontSize = 12.sp, color = AppColors.secondary)
        }
        // Weight 1 lets the arrow take all leftover width, pushing the target column to the row's
        // far end.
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.weight(1f), tint = AppColors.secondary)
        // End alignment keeps the target pill and its value flush right, mirroring the start
        // column.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            GasPill(target, compact = true)
            Text(app.p1(targetValue), fontSize = 12.sp, color = AppColors.secondary)
        }
    }
}
