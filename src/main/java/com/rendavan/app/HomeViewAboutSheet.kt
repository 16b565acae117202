/*
 * Shows the About view; its close callback pops router.sheets.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

class HomeViewAboutSheet(private val router: Router) {
    @Composable
    operator fun invoke() {
        AboutView(onBack = { router.sheets.pop() })
    }
}
