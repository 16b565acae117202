/*
 * Shows where the tank's buoyancy figures come from and lets the user recompute them. A colored
 * badge separates estimated values from manufacturer values, doubles get combined totals formatted
 * by AppSettings, and a button runs estimateBuoyancy on the tank in state.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.Tank

@Composable
internal fun BuoyancyFormRow(app: AppSettings, state: MutableState<Tank>) {
    FormRow {
        // 来源徽章：估算 / 厂商值（含阀门）
        val estimated = tankOf(state).buoyancyEstimated
        val includesValve = tankOf(state).buoyancyIncludesValve
        // The estimate flag takes precedence, and the valve flag only picks the label when
        // buoyancyEstimated is false.
        val badgeText = loc(if (estimated) "估算" else if (includesValve) "厂商 · 含阀门" else "厂商")
        // One color serves both the text and a pill background at 15% alpha: caution for
        // estimates, success otherwise.
        Text(
            text = badgeText,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background((if (estimated) AppColors.caution else AppColors.success).copy(alpha = 0.15f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = if (estimated) AppColors.caution else AppColors.success,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        // 双瓶合计浮力（仅双瓶）
        val totalEmpty = tankOf(state).totalBuoyancyEmpty
        val totalFull = tankOf(state).totalBuoyancyFull
        // A null in either total hides the whole line, even for doubles.
        if (tankOf(state).doubles && totalEmpty != null && totalFull != null) {
            Spacer(Modifier.width(6.dp))
            // Using fill = false lets the text shrink to its content instead of claiming all
            // leftover width.
            Text(
                text = loc("双瓶合计") + " " + app.buoyancy(totalEmpty) + " / " + app.buoyancy(totalFull),
                modifier = Modifier.weight(1f, fill = false),
                color = AppColors.secondary,
                fontSize = 12.sp,
                maxLines = 2,
            )
        }
        // This spacer is at least 6dp wide and pushes the button toward the row end; the button is
        // enabled only when emptyWeight exceeds 0.0.
        Spacer(Modifier.weight(0.01f).widthIn(min = 6.dp))
        // 重新估算浮力（需自重大于 0）
        BarButton(
            label = loc("重新估算"),
            enabled = tankOf(state).emptyWeight > 0.0,
            onClick = remember { { changeTank(state, { estimateBuoyancy() }) } },
        )
    }
}
