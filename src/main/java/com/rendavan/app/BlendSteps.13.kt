/*
 * Draws the live blending stage. LiveStageView chooses a sub-view from the session phase and its
 * current step, and passes along the settings, session, step and colour. Big shows a bold pressure
 * value, formatted by settings.p1n, next to the pressure unit symbol.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.BlendPlanStep

// Large pressure readout followed by the pressure unit symbol.
@Composable
private fun Big(settings: AppSettings, pressure: Double, color: Color, size: Int = 54) {
    // Bottom alignment plus the symbol's 6dp bottom padding seats the small unit text near the
    // lower edge of the large digits.
    Row(verticalAlignment = Alignment.Bottom) {
        // Setting lineHeight equal to the font size removes extra leading, so the row fits tightly
        // around the number.
        Text(settings.p1n(pressure), color = color, fontSize = size.sp, fontWeight = FontWeight.Bold, lineHeight = size.sp)
        Text(settings.units.pressure.symbol, color = AppColors.secondary, fontSize = 20.sp, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
    }
}

// Shows the view for the current step according to the session phase; nothing when there is no current step.
@Composable
fun LiveStageView(app: AppSettings, store: BlenderStore, session: LiveBlendSession, color: Color) {
    // The early return means an empty composable, not even the Column, when there is no current
    // step.
    val step = session.current ?: return
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        when (session.phase) {
            // In Ready, isFullDrain is tested before isDrain, so a step that matches both shows
            // FullDrain.
            LiveBlendSession.Phase.Ready -> when {
                LiveBlendSession.isFullDrain(step) -> FullDrain(app, session, step, color)
                step.isDrain -> Draining(app, session, step, color)
                else -> step.plan?.let { Filling(app, session, it, color) }
            }
            is LiveBlendSession.Phase.Filling -> if (step.isDrain) Draining(app, session, step, color) else step.plan?.let { Filling(app, session, it, color) }
            is LiveBlendSession.Phase.Stopped -> Settling(app, store, session, step, color)
            // A finished session leaves the Column empty.
            LiveBlendSession.Phase.Done -> Unit
        }
    }
}
