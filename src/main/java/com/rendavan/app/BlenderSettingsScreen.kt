/*
 * Shows blender settings and pops the router's sheet stack when closed.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

@Composable
fun BlenderSettingsScreen(router: Router) {
    BlenderSettingsView(onBack = { router.sheets.pop() })
}
