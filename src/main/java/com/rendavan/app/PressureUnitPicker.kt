/*
 * Shows every PressureUnit by symbol in declaration order, marks prefs.pressure, and on selection
 * saves a copy of prefs with only the pressure changed.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.PressureUnit
import com.rendavan.divekit.UnitPreferences
import com.rendavan.divekit.diveJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Composable
internal fun PressureUnitPicker(prefs: UnitPreferences, settings: AppSettings) {
    // The copy takes its other fields from prefs as last composed; prefs itself is left unmodified
    // here.
    PickerRow(
        label = loc("压力"),
        options = PressureUnit.entries,
        selected = prefs.pressure,
        fmt = { it.symbol },
        onSelect = {
            // 经 JSON 往返得到副本，再修改并保存
            settings.update(diveJson.decodeFromString<UnitPreferences>(diveJson.encodeToString(prefs)).apply { pressure = it })
        },
    )
}
