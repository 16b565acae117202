/*
 * Renders the settling step of a live blend. It asks the session for the cooling state at time t
 * and shows the gauge reading expected now alongside the settled value. It lets the user set a
 * gauge offset that is stored on the session, then compares the settled pressure with the step
 * target to choose a status message and colour. The slider writes the offset back continuously and
 * calls aligned() only once the drag ends.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.format
import kotlin.math.abs

// The settling step screen: the cooling or warming readout, the gauge-offset
// panel with its slider, and the status pill with its trajectory chart.
@Composable
private fun Settling(s: AppSettings, st: BlenderStore, sess: LiveBlendSession, step: LiveStep, t: Long) {
    // Returns early, drawing nothing at all, when the session has no cooling state for time t.
    val c = sess.cooling(t) ?: return
    val drain = step.isDrain
    BlendPanel {
        // 先说"现在状态"：回温或冷却之后的读数，比刚停那一眼更接近真实数。
        Row(verticalAlignment = Alignment.Top) {
            Text(if (drain) "♨ " + loc("回温中") else "\u2744\ufe0e " + loc("冷却中"), Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold, color = if (drain) orange else wallBlue)
            Text(locf(if (drain) "关阀后 %@" else "停止后 %@", mmss(c.minutes)),
                color = AppColors.secondary)
        }
        Text(loc("压力表现在应读"), color = AppColors.secondary, fontSize = 15.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(s.p1n(c.reading), fontSize = 44.sp, fontWeight = FontWeight.Bold, lineHeight = 44.sp)
            Text("${s.units.pressure.symbol} · " +
                locf(if (drain) "回到 %@ ≈ %@" else "冷却到 %@ ≈ %@",
                    temp(sess.ambientC), s.p1(c.settled)),
                Modifier.padding(bottom = 6.dp, start = 4.dp),
                color = AppColors.secondary, fontSize = 14.sp)
        }
    }
    // 让用户把 App 的读数对齐自己的压力表，偏移量存在会话里。
    BlendPanel {
        Row(verticalAlignment = Alignment.Top) {
            Text(loc(if (drain) "压力微调 · 对齐你的压力表" else "对齐你的压力表"), Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Text(s.p1d(sess.offset), color = AppColors.accent)
        }
        // The slider spans −5 to 5 with 99 steps, giving 101 positions 0.1 apart, and the callback
        // also rounds to one decimal, so a raw 1.26 is stored as 1.3.
        Slider(sess.offset.toFloat(), { sess.offset = Math.round(it * 10) / 10.0 },
            valueRange = -5f..5f, steps = 99, onValueChangeFinished = { sess.aligned() },
            colors = SliderDefaults.colors(thumbColor = AppColors.accent,
                activeTrackColor = AppColors.accent))
        Caption(loc("拖到 App 读数和你的压力表一致，模型用这个修正真实的量，后面几步自动跟着改。"))
    }
    // A positive dev means the settled pressure overshoots the target, and a negative one means it
    // falls short.
    val dev = c.settled - step.target
    // Signs the deviation in display units and swaps the ASCII hyphen for a true minus sign.
    val mag = format("%+.1f", s.units.pressure.display(dev)).replace("-", "−")
    val ok = abs(dev) <= 0.5 // 偏差在 0.5 以内算合格
    val head = locf(if (drain) "回温后 %@ · 目标 %@" else "冷却后 %@ · 目标 %@",
        s.p1n(c.settled), s.p1n(step.target))
    // Under 0.05 only a check mark is shown. On the last step, anything beyond 0.5 gets a warning.
    // On earlier steps a shortfall always gets a check, and an overshoot beyond 0.5 gets no mark.
    val msg = when {
        abs(dev) < 0.05 -> "✓"
        sess.isLast -> (if (ok) "✓ " else "⚠ ") + locf(
            if (dev < 0) "还差 %@，可以继续补一点" else "多了 %@，最终气体会有偏差", mag)
        else -> (if (!(dev < 0) && !ok) "" else "✓ ") + locf(
            if (dev < 0) "差 %@，下一步补" else "多了 %@，下一步扣", mag)
    }
    // Orange appears only when out of tolerance and either over target or on the last step. For
    // example, dev −0.8 on a middle step stays green.
    val pillColor = if (!ok && (!(dev < 0) || sess.isLast)) orange else AppColors.success
    Text("$head $msg", Modifier.background(pillColor.copy(alpha = 0.15f), RoundedCornerShape(50))
        .padding(horizontal = 10.dp, vertical = 5.dp),
        fontSize = 12.sp, fontWeight = FontWeight.Medium,
        color = pillColor)
    // The chart appears only when the session returns both a trajectory and its start time.
    sess.settlingTrajectory(t)?.let { (traj, t0) -> TemperatureChart(c.state, traj, t0) }
    // 排气步不显示实测壁温；只有拿到出口温度时才显示。
    if (!drain && sess.outletC(step) != null)
        MeasuredShell(s, st, sess, c.state)
}

private val wallBlue = Color(0xFF64D2FF)
private val orange = AppColors.caution
