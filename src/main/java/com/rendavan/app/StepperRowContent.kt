/*
 * Lays out a title that fills the spare width, followed by minus and plus buttons that report a
 * clamped new value through onChange. The value is not held here: the caller must pass the updated
 * value back in before the icons and enabled states change.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 左标题 + 右侧 [−][＋] 步进按钮，结果限制在 range 内。 */
class StepperRowContent(
    private val title: String,
    private val value: Double,
    private val range: ClosedFloatingPointRange<Double>,
    private val onChange: (Double) -> Unit,
    private val step: Double,
) {
    @Composable
    operator fun RowScope.invoke() {
        // weight(1f) pushes the button pair to the trailing edge.
        Text(title, modifier = Modifier.weight(1f))
        // 两枚按钮共用一块圆角底色。
        Row(
            modifier = Modifier
                .background(AppColors.inputFill, RoundedCornerShape(8.dp)),
            verticalAlignment = Alignment.Top,
        ) {
            // Clamped at the lower bound: value 0.3, step 0.5 and start 0 send 0.0, not -0.2. At
            // the bound the button is disabled.
            IconButton(
                onClick = { onChange(maxOf(range.start, value - step)) },
                modifier = Modifier.size(40.dp, 32.dp),
                enabled = value > range.start,
            ) { StepperRowMinusIcon(value, range)() }
            // Same clamp at the top: value 9.8, step 0.5 and end 10 send 10.0.
            IconButton(
                onClick = { onChange(minOf(range.endInclusive, value + step)) },
                modifier = Modifier.size(40.dp, 32.dp),
                enabled = value < range.endInclusive,
            ) { StepperRowPlusIcon(value, range)() }
        }
    }
}
