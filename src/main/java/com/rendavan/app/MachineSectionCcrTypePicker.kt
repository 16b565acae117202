/*
 * Renders a picker for the profile's CCR type. Choosing one builds a JSON-serialized copy with the
 * new type and passes it to onChange, leaving the original profile untouched.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRType
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.diveJson

internal class MachineSectionCcrTypePicker(private val profile: DiveProfile, private val onChange: (DiveProfile) -> Unit) {
    @Composable
    fun Content() {
        // A profile with no ccrType shows eCCR as selected, but the stored value stays null until
        // the user actually picks.
        PickerRow(loc("类型"), CCRType.entries, profile.ccrType ?: CCRType.eCCR, { it.localizedTitle }) { v ->
            updateCcrType(onChange, profile, v)
        }
    }
}

private fun updateCcrType(onChange: (DiveProfile) -> Unit, profile: DiveProfile, v: CCRType) {
    // Deep copy through a JSON round-trip before mutating
    val str = diveJson.encodeToString(DiveProfile.Companion.serializer(), profile)
    val profile = diveJson.decodeFromString(DiveProfile.Companion.serializer(), str)
    profile.ccrType = v
    onChange(profile)
}
