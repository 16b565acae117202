/*
 * Wraps ProfileEditorView for one profile as a sheet that is dismissed by popping router.sheets.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.DiveProfile

/** Profile 编辑 sheet；关闭时弹出 sheets 栈。 */
@Composable
fun ProfileEditorSheet(profile: DiveProfile, router: Router) {
    ProfileEditorView(initial = profile, onBack = { router.sheets.pop() })
}
