/*
 * Defines a private composable form row for choosing a dive profile from a dropdown list. Whether
 * the menu is open is held only inside the row. The chosen profile is held by the caller, which
 * receives each pick through onSelect and passes it back in as profile.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.ProfileKind

// Form row showing the selected machine (or a placeholder) with a dropdown to pick
// another one. CC machines also show their setpoint line.
@Composable
private fun MachineMenuRow(
    settings: AppSettings,
    options: List<DiveProfile>,
    profile: DiveProfile?,
    placeholder: String,
    onSelect: (DiveProfile) -> Unit,
) {
    // The open state is remembered for each row instance and starts out closed.
    var expanded by remember { mutableStateOf(false) }
    // Brand data comes from the app-wide composition local, not from the row's parameters.
    val catalog = LocalApp.current.ccrCatalog
    // The row is only tappable when there is something to pick.
    FormRow(onClick = if (options.isNotEmpty()) {{ expanded = true }} else null) {
        if (profile != null) {
            CCRBrandBadge(catalog.brand(profile.ccrBrandID), 24.dp)
            Spacer(Modifier.width(10.dp))
        }
        // The weight gives the text column the leftover width, which keeps the icon at the row's
        // right end.
        Column(Modifier.weight(1f)) {
            Text(
                profile?.name ?: placeholder,
                color = if (profile == null) AppColors.secondary else Color.White,
            )
            if (profile != null && profile.kind == ProfileKind.cc) SetpointLine(settings, profile)
        }
        // Putting the menu in a Box with the icon anchors the dropdown at the icon's position.
        Box {
            Icon(Icons.Default.UnfoldMore, null, tint = AppColors.secondary, modifier = Modifier.size(16.dp))
            DropdownMenu(expanded, { expanded = false }) {
                options.forEach { p ->
                    DropdownMenuItem(
                        text = { Text(p.name) },
                        onClick = { onSelect(p); expanded = false },
                    )
                }
            }
        }
    }
}
