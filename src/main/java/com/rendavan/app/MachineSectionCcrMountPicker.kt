/*
 * Renders a picker for how the CCR is mounted. Each choice is set on a JSON-serialized copy of the
 * profile, and that copy is then passed to onChange.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRMount
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.diveJson

internal class MachineSectionCcrMountPicker(private val profile: DiveProfile, private val onChange: (DiveProfile) -> Unit) {
    @Composable
    fun Content() {
        // Null is put first as its own option with an unset label, so the user can clear ccrMount
        // back to null instead of only choosing a mount.
        PickerRow(loc("佩戴方式"), listOf<CCRMount?>(null) + CCRMount.entries, profile.ccrMount, { m -> m?.localizedTitle ?: loc("未设置") }) { v -> updateCcrMount(onChange, profile, v) }
    }
}

private fun updateCcrMount(onChange: (DiveProfile) -> Unit, profile: DiveProfile, v: CCRMount?) {
    // Deep copy through a JSON round-trip before mutating
    val str = diveJson.encodeToString(DiveProfile.Companion.serializer(), profile)
    val profile = diveJson.decodeFromString(DiveProfile.Companion.serializer(), str)
    profile.ccrMount = v
    onChange(profile)
}
