/*
 * Shows the cylinder spec table as a sheet whose close callback pops it.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

class GeneralSettingsCylinderSpecContent(private val router: Router) {
    @Composable
    operator fun invoke() {
        CylinderSpecTableView { router.sheets.pop() }
    }
}
