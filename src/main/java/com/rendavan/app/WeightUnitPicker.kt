/*
 * Lists every WeightUnit by symbol in declaration order, highlights prefs.weight, and on selection
 * saves a copy of prefs differing only in weight.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.UnitPreferences
import com.rendavan.divekit.WeightUnit
import com.rendavan.divekit.diveJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Composable
internal fun WeightUnitPicker(prefs: UnitPreferences, settings: AppSettings) {
    // All non-weight units in the saved copy come from prefs as last composed; prefs itself is not
    // changed.
    PickerRow(
        label = loc("重量"),
        options = WeightUnit.entries,
        selected = prefs.weight,
        fmt = { it.symbol },
        onSelect = {
            // 经 JSON 往返得到副本，再修改并保存
            settings.update(diveJson.decodeFromString<UnitPreferences>(diveJson.encodeToString(prefs)).apply { weight = it })
        },
    )
}
