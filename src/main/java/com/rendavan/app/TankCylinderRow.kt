/*
 * Draws the cylinder line of a form row: a fixed one-line label, then either the chosen tank's gas
 * pill and title or a prompt to pick a tank, then a disclosure chevron.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rendavan.divekit.Tank

@Composable
fun RowScope.TankCylinderRow(cylinder: Tank?, settings: AppSettings) {
    Text(loc("气瓶"), softWrap = false, maxLines = 1)
    Spacer(Modifier.width(8.dp))
    // Giving this inner row the leftover width and end alignment pushes the value up against the
    // chevron, while the label keeps its natural width.
    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        if (cylinder != null) {
            GasPill(cylinder.gas)
            Spacer(Modifier.width(8.dp))
            // The title may shrink below its weight share because of fill = false, is capped at
            // 180 dp and is ellipsized, so a long tank name cannot crowd out the label.
            Text(
                settings.tankTitle(cylinder),
                color = AppColors.secondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false).widthIn(max = 180.dp),
            )
        } else {
            Text(loc("选择气瓶"), color = AppColors.accent, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    DisclosureChevron()
}
