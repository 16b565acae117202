/*
 * Shows a text field for the profile name, reading it through readProfile and writing every edit
 * straight back into the shared profile state through editProfile.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile

internal class NameFieldContent(
    private val profile: MutableState<DiveProfile>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val strName = loc("名称")
        val name = readProfile(profile).name
        TextFieldRow(label = strName, value = name) { v -> editProfile(profile) { it.name = v } }
    }
}
