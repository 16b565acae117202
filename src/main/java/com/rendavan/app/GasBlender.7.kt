/*
 * Renders one gas supply as a Compose list row: a tappable area with icon, title and subtitle,
 * optional up/down reorder arrows, and an enable switch. The row keeps no state of its own. Every
 * change leaves through the callbacks, and the display updates only when the caller passes in a
 * changed supply. The subtitle text comes from supplySubtitle, using the app settings and library
 * store.
 */
package com.rendavan.app

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.BlendSupply

// Draws one gas supply as a row with its reorder buttons and enable switch.
@Composable
private fun SupplyRow(
    app: AppSettings,
    library: LibraryStore,
    s: BlendSupply,
    canMove: Boolean,
    first: Boolean,
    last: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onMove: (Int) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this area whatever width the arrows and switch leave, so a long
        // subtitle is cut short instead of pushing the switch off screen. Tap and long press apply
        // only here; the arrows and switch sit outside this area.
        Row(
            Modifier
                .weight(1f)
                .combinedClickable(onClick = onClick, onLongClick = onLongPress),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SupplyIcon(s)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(supplyTitle(s.name), maxLines = 1)
                // The subtitle ends in an ellipsis when cut. The title above uses the default Clip
                // overflow, so it is clipped without one.
                Text(
                    supplySubtitle(app, library, s),
                    color = AppColors.Secondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // When canMove is false, no arrows are drawn and the switch follows the text directly.
        if (canMove) {
            // The up arrow passes -1 to onMove and the down arrow passes 1.
            IconButton(
                onClick = { onMove(-1) },
                enabled = !first,
                modifier = Modifier.size(32.dp),
            ) {
                // An explicit tint overrides the button's disabled dimming, so the colour is
                // chosen here: Tertiary when disabled, Accent otherwise.
                Icon(
                    Icons.Filled.KeyboardArrowUp, contentDescription = null,
                    tint = if (first) AppColors.Tertiary else AppColors.Accent,
                )
            }
            IconButton(
                onClick = { onMove(1) },
                enabled = !last,
                modifier = Modifier.size(32.dp),
            ) {
                Icon(
                    Icons.Filled.KeyboardArrowDown, contentDescription = null,
                    tint = if (last) AppColors.Tertiary else AppColors.Accent,
                )
            }
        }
        // checked reads s.enabled directly. A tap only calls onToggle, so the switch stays put
        // until an updated supply arrives.
        Switch(
            checked = s.enabled,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = AppColors.Accent,
            ),
        )
    }
}
