/*
 * Fills a Row with the brand badge, a caption with the brand name, and a trailing chevron.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.CCRBrand

/** "厂牌"行内容：左侧 Logo，中间标题与品牌名（无品牌时显示"自定义"），右侧箭头。 */
@Composable
fun androidx.compose.foundation.layout.RowScope.MachineBrandRowContent(brand: CCRBrand?) {
CCRBrandBadge(brand, 40.dp)
    Spacer(modifier = Modifier.width(12.dp))
    // Weight 1f gives the text column all leftover width, which pushes the chevron to the row's
    // end.
    Column(modifier = Modifier.weight(1f)) {
        Caption(loc("厂牌"))
        Text(brand?.name ?: loc("自定义"))
    }
    DisclosureChevron()
}
