/*
 * Lists every VolumeUnit by symbol in declaration order, highlights prefs.volume, and on selection
 * saves a copy of prefs differing only in volume.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.UnitPreferences
import com.rendavan.divekit.VolumeUnit
import com.rendavan.divekit.diveJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Composable
internal fun VolumeUnitPicker(prefs: UnitPreferences, settings: AppSettings) {
    // Units other than volume are carried over from prefs as last composed, so prefs itself stays
    // unmodified here.
    PickerRow(
        label = loc("水容积（单位）"),
        options = VolumeUnit.entries,
        selected = prefs.volume,
        fmt = { it.symbol },
        onSelect = {
            // 经 JSON 往返得到副本，再修改并保存
            settings.update(diveJson.decodeFromString<UnitPreferences>(diveJson.encodeToString(prefs)).apply { volume = it })
        },
    )
}
