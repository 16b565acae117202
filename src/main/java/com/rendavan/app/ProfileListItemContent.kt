/*
 * Shows ProfileEditorView for one profile; its trailing callback calls router.sheets.pop().
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

import com.rendavan.divekit.DiveProfile

@Composable
private fun ProfileListItemContent(profile: DiveProfile, router: Router) {
    ProfileEditorView(profile) {
        router.sheets.pop()
    }
}
