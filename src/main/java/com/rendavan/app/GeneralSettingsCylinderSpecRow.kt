/*
 * Settings row with a chevron that pushes the cylinder spec table onto the router's sheet stack;
 * the table pops itself.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

class GeneralSettingsCylinderSpecRow(private val router: Router) {
    @Composable
    operator fun invoke() {
        LabelRow(
            loc("气瓶规格"),
            showChevron = true,
            action = { router.sheets.push { GeneralSettingsCylinderSpecContent(router)() } },
        )
    }
}
