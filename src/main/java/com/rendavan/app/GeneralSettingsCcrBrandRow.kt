/*
 * Settings row with a chevron that pushes the CCR catalog onto the router's sheet stack; the
 * catalog pops itself.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

class GeneralSettingsCcrBrandRow(private val router: Router) {
    @Composable
    operator fun invoke() {
        LabelRow(
            loc("CCR 品牌与型号"),
            showChevron = true,
            action = { router.sheets.push { GeneralSettingsCcrCatalogContent(router)() } },
        )
    }
}
