/*
 * Shows the CCR catalog as a sheet whose close callback pops it.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

class GeneralSettingsCcrCatalogContent(private val router: Router) {
    @Composable
    operator fun invoke() {
        CCRCatalogView { router.sheets.pop() }
    }
}
