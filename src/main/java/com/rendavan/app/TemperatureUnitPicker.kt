/*
 * Shows every TemperatureUnit by symbol in declaration order, marks prefs.temperature, and on
 * selection saves a copy of prefs with only temperature changed.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.TemperatureUnit
import com.rendavan.divekit.UnitPreferences
import com.rendavan.divekit.diveJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Composable
internal fun TemperatureUnitPicker(prefs: UnitPreferences, settings: AppSettings) {
    // The copy keeps every other unit from prefs as last composed; prefs itself is left unmodified
    // here.
    PickerRow(
        label = loc("温度"),
        options = TemperatureUnit.entries,
        selected = prefs.temperature,
        fmt = { it.symbol },
        onSelect = {
            // 经 JSON 往返得到副本，再修改并保存
            settings.update(diveJson.decodeFromString<UnitPreferences>(diveJson.encodeToString(prefs)).apply { temperature = it })
        },
    )
}
