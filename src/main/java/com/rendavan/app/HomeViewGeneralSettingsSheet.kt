/*
 * Adapts GeneralSettingsView into a callable composable whose close action goes through the router
 * given at construction.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

/**
 * Sheet content presented via `Router.sheets`; "close" pops the sheet.
 */
class HomeViewGeneralSettingsSheet(private val router: Router) {
    @Composable
    operator fun invoke() {
        GeneralSettingsView(onBack = { router.sheets.pop() })
    }
}
