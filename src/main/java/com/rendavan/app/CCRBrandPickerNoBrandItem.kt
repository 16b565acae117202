/*
 * Offers the picker's no-brand option, which counts as selected whenever no brand id is set; a tap
 * reports null and navigates back.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.CCRBrand

/** 不关联品牌 */
@Composable
internal fun CCRBrandPickerNoBrandItem(
    selectedBrandID: String?,
    onPick: (CCRBrand?) -> Unit,
    onBack: () -> Unit,
) {
    BrandRow(null, null, selectedBrandID == null, loc("不关联品牌型号，自己填写"),
        onClick = { onPick(null); onBack() })
}
