/*
 * Lists every DepthUnit by symbol in declaration order, highlights prefs.depth, and on selection
 * saves a copy of prefs differing only in depth.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.DepthUnit
import com.rendavan.divekit.UnitPreferences
import com.rendavan.divekit.diveJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Composable
internal fun DepthUnitPicker(prefs: UnitPreferences, settings: AppSettings) {
    // The other units in the saved copy come from prefs as last composed; prefs itself is not
    // changed.
    PickerRow(
        label = loc("深度"),
        options = DepthUnit.entries,
        selected = prefs.depth,
        fmt = { it.symbol },
        onSelect = {
            // 经 JSON 往返得到副本，再修改并保存
            settings.update(diveJson.decodeFromString<UnitPreferences>(diveJson.encodeToString(prefs)).apply { depth = it })
        },
    )
}
