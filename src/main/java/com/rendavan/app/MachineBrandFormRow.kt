/*
 * Builds the tappable brand form row showing MachineBrandRowContent; a tap pushes
 * MachineBrandPickerSheet onto sheets, passing that same Nav so the picker's Done pops its own
 * sheet.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRBrand
import com.rendavan.divekit.DiveProfile

/** 品牌行：左 Logo + 品牌名 + 右箭头。点开 BrandPicker sheet 改品牌。 */
@Composable
fun MachineBrandFormRow(sheets: Nav,
    brand: CCRBrand?,
    profile: DiveProfile,
    catalog: CCRCatalogStore,
    onChange: (DiveProfile) -> Unit,
) {
FormRow(onClick = { sheets.push { MachineBrandPickerSheet(brand = brand, profile = profile, catalog = catalog, onChange = onChange, sheets = sheets) } }, content = { MachineBrandRowContent(brand = brand) })
}
