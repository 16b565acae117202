/*
 * Draws one editable tank line of a dive plan: a tank icon (or a gas pill when no icon kind
 * applies) on the left, and the mix and start-pressure fields on the right. The row never changes
 * the tank itself. Each field passes its new value, the current PlanTank and onChange to a helper
 * (o2Changed, heChanged or startPressureChanged), so the caller holds the state. The vertical
 * offset between the two halves comes from the icon geometry, which lines the fields up with the
 * icon.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PlanTank
import com.rendavan.divekit.PressureUnit
import com.rendavan.divekit.TankIconKind
import kotlin.math.ceil
import kotlin.math.floor

// The PlanTankRow composable draws one tank line of the plan editor with its icon or gas pill,
// mix fields and pressure field.
@Composable
fun PlanTankRow(
    app: AppSettings, planTank: PlanTank, showMix: Boolean = true, compact: Boolean = false, anyKind: Boolean = compact,
    onChange: (PlanTank) -> Unit, onClick: (() -> Unit)? = null
) {
    val g = planTank.tank
    val u = app.units
    // anyKind defaults to compact and switches to TankIconKind.ofAny. A null kind means no icon,
    // and the gas pill is drawn instead.
    val kind = if (anyKind) TankIconKind.ofAny(g) else TankIconKind.of(g)
    // 小屏自动再缩小:总宽 = 图标 + 气瓶编辑字段组
    val narrow = LocalConfiguration.current.screenWidthDp < 360
    // For example, a compact row on a 340dp-wide screen gets 80.dp, and a full row on a wide
    // screen gets 120.dp.
    val iconW = if (compact) (if (narrow) 80.dp else 96.dp) else (if (narrow) 96.dp else 120.dp)
    // 有图标时右侧输入项对齐图标的侧字段中心,否则居中
    val knobDp = kind?.let { sideFieldCenterY(it, iconW) } ?: 16.dp
    // The field row is 32dp tall, so its center sits at 16dp. If knobDp is 40.dp, shift is 24.dp
    // and the fields are padded down by 24dp. If knobDp is 10.dp, shift is -6.dp and the icon is
    // padded down by 6dp instead.
    val shift = knobDp - 16.dp
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        val tap = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
        // Because shift has one sign, at most one of the two halves ever gets top padding.
        Box(Modifier.width(iconW).padding(top = if (shift < 0.dp) -shift else 0.dp).then(tap), contentAlignment = Alignment.TopStart) {
            if (kind != null) SideTankIcon(app, g, kind, iconW)
            else Box(Modifier.height(32.dp), contentAlignment = Alignment.CenterStart) {
                GasPill(g.gas, Modifier.width(84.dp))
            }
            if (onClick != null) {
                // The chevron badge is only drawn when the row is tappable. It sits 4dp past the
                // icon's bottom-end corner.
                Box(
                    Modifier.align(Alignment.BottomEnd).offset(4.dp, 4.dp).size(16.dp)
                        .background(Color(0xFF2B2B2B), CircleShape)
                        .border(0.5.dp, Color.White.copy(alpha = 0.15f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.KeyboardArrowDown, loc("更换气瓶"), Modifier.size(12.dp), tint = AppColors.secondary)
                }
            }
        }
        // The weighted spacer pushes the field group to the right edge.
        Spacer(Modifier.weight(1f))
        Row(
            Modifier.padding(top = if (shift > 0.dp) shift else 0.dp).shrinkToFit(0.8f).height(32.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When the mix is hidden, a spacer as wide as two 42dp fields plus 16dp keeps the
            // pressure field in the same column as rows that show the mix.
            if (showMix) DigitPair(g.o2, g.he, "O₂", "He", fieldW = 42.dp, onO2 = { o2Changed(onChange, planTank, it) }, onHe = { heChanged(onChange, planTank, it) })
            else Spacer(Modifier.width(42.dp * 2 + 16.dp))
            Spacer(Modifier.width(8.dp))
            // 起始压力按显示单位取整;范围取填充压力上下限换算后向内取整,psi 时字段加宽
            val pr = ceil(u.pressure.display(InputRange.fillPressure.start.toDouble()))..floor(u.pressure.display(InputRange.fillPressure.endInclusive.toDouble()))
            // The shown value is the stored pressure converted and rounded to a whole unit. The
            // entered display value goes back to the helper together with the unit.
            LiveNumberField(Math.round(u.pressure.display(planTank.startPressure)).toDouble(), { d -> startPressureChanged(onChange, planTank, u.pressure, d) }, decimals = 0, range = pr, width = if (u.pressure == PressureUnit.psi) 56.dp else 48.dp, textAlign = TextAlign.Center)
            Text(u.pressure.symbol, Modifier.padding(start = 4.dp), color = AppColors.secondary, fontSize = 14.sp, softWrap = false, maxLines = 1)
        }
    }
}
