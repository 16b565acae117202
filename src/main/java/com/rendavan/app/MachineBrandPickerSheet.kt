/*
 * Shows a brand picker sheet for a profile, marking the current brand's id as selected; every pick
 * goes to pickBrand with the profile, catalog and old brand, and Done pops the given Nav.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRBrand
import com.rendavan.divekit.DiveProfile

/**
 * 选品牌 sheet。复用 `CCRBrandPicker`；挑中后交给 pickBrand 更新机型，关闭时弹出 sheets 栈。
 */
@Composable
fun MachineBrandPickerSheet(brand: CCRBrand?,
    profile: DiveProfile,
    catalog: CCRCatalogStore,
    onChange: (DiveProfile) -> Unit,
    sheets: Nav,
) {
    CCRBrandPicker(
        selection = brand?.id,
        onSelect = { picked -> pickBrand(profile, onChange, catalog, brand, picked) },
        onDone = { sheets.pop() },
    )
}
