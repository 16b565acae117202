/*
 * Draws the inside of a tank row. When a tank is set, it shows a gas pill and a spacer first. A
 * single-line label then fills the remaining width, and a chevron follows.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.Tank

@Composable
fun RowScope.TankRowContent(tank: Tank?) {
    if (tank != null) {
        GasPill(tank.gas)
        Spacer(Modifier.width(8.dp))
    }
    // With a tank, the label joins spec.locTokens() with name.loc() using " · ", and the name is
    // included only when hasNote is true; e.g. "A" and "B" give "A · B", while empty parts are
    // dropped. With no tank, a fixed prompt is shown in the accent colour.
    Text(
        if (tank != null) listOf(locTokens(tank.spec), if (tank.hasNote) loc(tank.name) else "").filter { it.isNotEmpty() }.joinToString(" · ")
            else loc("从气瓶库选择"),
        color = if (tank == null) AppColors.accent else Color.White,
        modifier = Modifier.weight(1f),
        maxLines = 1
    )
    DisclosureChevron()
}
