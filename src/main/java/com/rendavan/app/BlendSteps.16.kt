/*
 * Draws a chart of gas and wall temperature over time for a ThermalState trajectory.
 * TemperatureChart splits the trajectory at the current time t into past and future lists and
 * works out the time span and a padded temperature range. It then lays out the legend, the axis
 * labels, the canvas and a caption. drawChart maps time and temperature to pixels and draws grid
 * lines, solid past and dashed future curves for both series, and a dot at the current point.
 */
package com.rendavan.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.ThermalState
import com.rendavan.divekit.format

private val orange = AppColors.caution
private val wallBlue = Color(0xFF64D2FF)

@Composable
private fun TemperatureChart(state: ThermalState, traj: List<Pair<Double, ThermalState>>, t: Double) {
    BlendPanel {
        // 图例行
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            Text("\uD83C\uDF21 " + locf("估算气温 %@", temp(state.gasC)), color = orange, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text("▮ " + locf("瓶壁 %@", temp(state.wallC)), color = wallBlue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }

        // 已过去的一段（实线）与之后的一段（虚线）都包含当前点
        val past = traj.filter { it.first < t - 1e-9 } + (t to state)
        val future = listOf(t to state) + traj.filter { it.first > t + 1e-9 }
        val points = past + future
        // Kept at least 0.1 so x() never divides by zero, e.g. when every sample sits at time 0.
        val xMax = points.maxOfOrNull { it.first }?.coerceAtLeast(0.1) ?: 1.0
        val temps = points.flatMap { listOf(it.second.gasC, it.second.wallC) }
        var lo = temps.minOrNull() ?: 0.0
        var hi = temps.maxOrNull() ?: 1.0
        // Widens a narrow range to 4 degrees around its midpoint, which also keeps hi above lo for
        // y(); e.g. 20..21 becomes 18.5..22.5, then the 10% pad of 0.4 gives 18.1..22.9.
        if (hi - lo < 4) { val mid = (hi + lo) / 2; lo = mid - 2; hi = mid + 2 }
        val pad = (hi - lo) * 0.1
        lo -= pad; hi += pad

        // Y轴标签
        Row {
            Column(
                modifier = Modifier.height(150.dp).padding(end = 4.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                // Top, middle and bottom labels line up with drawChart's three grid lines because
                // both use the same 150dp height.
                Text(format("%.0f", hi), color = AppColors.secondary, fontSize = 10.sp)
                Text(format("%.0f", (hi + lo) / 2), color = AppColors.secondary, fontSize = 10.sp)
                Text(format("%.0f", lo), color = AppColors.secondary, fontSize = 10.sp)
            }
            Canvas(Modifier.weight(1f).height(150.dp)) {
                drawChart(past, future, t, state, xMax, lo, hi)
            }
        }
        // X轴标签独立一排
        Row(verticalAlignment = Alignment.Top) {
            Text("0", color = AppColors.secondary, fontSize = 10.sp, modifier = Modifier.weight(1f).padding(start = 24.dp))
            Text(format("%.0f ", xMax) + loc("分钟"), color = AppColors.secondary, fontSize = 10.sp)
        }

        Caption(loc("橙线是气体温度，决定压力表读数；蓝线是瓶身温度，即手摸到的温度。停止后气体很快贴近瓶身，之后一起慢慢冷却。"))
    }
}

private fun DrawScope.drawChart(
    past: List<Pair<Double, ThermalState>>, future: List<Pair<Double, ThermalState>>,
    t: Double, state: ThermalState,
    xMax: Double, lo: Double, hi: Double,
) {
    val w = size.width; val h = size.height
    // Canvas y grows downward, so lo maps to h and hi maps to 0.
    fun y(v: Double) = h - ((v - lo) / (hi - lo)).toFloat() * h
    fun x(tt: Double) = (tt / xMax).toFloat() * w

    // 网格
    for (i in 0..2) {
        // i = 0, 1, 2 places lines at the top, the middle and the bottom.
        val yy = h * i / 2
        drawLine(AppColors.separator, Offset(0f, yy), Offset(w, yy), strokeWidth = 0.5f)
    }

    fun series(pts: List<Pair<Double, ThermalState>>, sel: (ThermalState) -> Double, color: Color, dashed: Boolean) {
        // A list holding only the current point, e.g. past at t = 0, draws nothing.
        if (pts.size < 2) return
        val path = Path()
        pts.forEachIndexed { i, (tt, st) ->
            val px = x(tt); val py = y(sel(st))
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        // Dashes are 10px on and 8px off.
        drawPath(path, color, style = Stroke(width = 2.dp.toPx(), pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(10f, 8f)) else null))
    }
    // Gas is drawn before wall, so the wall curves paint over gas where they overlap.
    series(past, { it.gasC }, orange, false)
    series(future, { it.gasC }, orange, true)
    series(past, { it.wallC }, wallBlue, false)
    series(future, { it.wallC }, wallBlue, true)

    // 当前点
    drawCircle(orange, radius = 4.dp.toPx(), center = Offset(x(t), y(state.gasC)))
}
