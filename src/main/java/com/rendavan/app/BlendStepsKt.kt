/*
 * Renders the draining step of a live blend session as a Compose panel. Draining reads the
 * session's filling phase, hold end and starting state at the given nowMs. It uses them to choose
 * between a live valve-closing reading and the settled target. It then charts temperature from the
 * filling trajectory or, failing that, the expected resting one. Every value is recomputed from
 * nowMs, so updates come only from recomposing with a new time.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.ThermalState
import com.rendavan.divekit.format
import kotlin.math.abs

private val orange = AppColors.caution

private val wallBlue = Color(0xFF64D2FF)

// Draining step: elapsed time, the gauge reading to close the valve at (or the
// warm-back target while holding), then the temperature chart.
@Composable
fun Draining(
    settings: AppSettings,
    session: LiveBlendSession,
    step: LiveStep,
    nowMs: Long
) {
    val filling = session.phase as? LiveBlendSession.Phase.Filling
    val now = session.filling(nowMs)
    val running = filling != null && now != null
    // Hold is set only while running and before fillHoldEnd; once nowMs reaches it, hold becomes
    // null and the live stop reading returns.
    val hold = if (running) session.fillHoldEnd()?.takeIf { nowMs < it } else null
    // Falls back to the resting state at nowMs when no fillFrom was recorded.
    val from = session.fillFrom ?: session.restingState(nowMs)
    BlendPanel {
        Row {
            Text(
                loc(if (running) "放气中" else "放气"),
                Modifier.weight(1f),
                color = orange,
                fontWeight = FontWeight.SemiBold
            )
            // Elapsed minutes since filling.since, e.g. 90000 ms gives 1.5 to mmss; 0 when not
            // filling.
            Text(mmss(if (filling != null) (nowMs - filling.since) / 60000.0 else 0.0))
        }
        Text(
            loc(if (hold != null) "回温后目标" else "压力表读到这个数就关阀"),
            color = AppColors.secondary,
            fontSize = 15.sp
        )
        Row(verticalAlignment = Alignment.Bottom) {
            Box(Modifier.weight(1f)) {
                // Shows step.target while holding or without a live reading, otherwise now.stop.
                Big(
                    settings,
                    if (hold != null || now == null) step.target else now.stop,
                    if (hold != null) AppColors.secondary else orange
                )
            }
            // Countdown of the remaining hold time in minutes.
            if (hold != null) {
                Text(
                    mmss((hold - nowMs) / 60000.0),
                    color = wallBlue,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Text(
            locf("回温后 = %@ · 放气时气体变冷，压力表偏低", settings.p1(step.target)),
            color = AppColors.secondary,
            fontSize = 15.sp
        )
        // Signed change from the starting settled pressure to the target, always with a leading
        // plus or minus.
        Text(
            format(
                "%+.1f %@",
                settings.units.pressure.display(step.target - from.settled),
                settings.units.pressure.symbol
            ),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        ResolveNotes(session)
        Caption(locf("开始时瓶子约 %@", temp(from.wallC)))
    }
    val trajectory = session.fillingTrajectory(nowMs)
    // Without a live trajectory, the expected curve is drawn with the current position at 0.0.
    if (trajectory != null) {
        TemperatureChart(trajectory.state, trajectory.points, trajectory.now)
    } else {
        TemperatureChart(session.restingState(nowMs), session.expectedTrajectory(nowMs), 0.0)
    }
    Caption(loc("膨胀吸热：放得越快越冷，慢慢放更准。"))
}

/*
 * Renders the settling step of a live blend. It asks the session for the cooling state at time t
 * and shows the gauge reading expected now alongside the settled value. It lets the user set a
 * gauge offset that is stored on the session, then compares the settled pressure with the step
 * target to choose a status message and colour. The slider writes the offset back continuously and
 * calls aligned() only once the drag ends.
 */
// The settling step screen: the cooling or warming readout, the gauge-offset
// panel with its slider, and the status pill with its trajectory chart.
@Composable
fun Settling(s: AppSettings, st: BlenderStore, sess: LiveBlendSession, step: LiveStep, t: Long) {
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

/*
 * Renders a Compose panel that sets the thermal model's wall temperature beside a bottle
 * temperature the user types in. The typed value stays in local state until the learn button
 * passes it to the live blend session. Only when the session accepts it is the session's
 * calibration written back into settings under the session's calibration key. The caption then
 * reads the session's stored measurement and outlet value, not the field.
 */

// Panel where the user enters a measured bottle temperature so the thermal model can learn the outlet temperature.
@Composable
private fun MeasuredShell(
    settings: AppSettings,
    store: BlenderStore,
    session: LiveBlendSession,
    state: ThermalState,
) {
    // Starts at 40 °C and lives only in this composition, so it is not taken from the session and
    // resets when the panel leaves composition.
    var shellC by remember { mutableStateOf(40.0) }
    BlendPanel {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                loc("实测瓶温"),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
            )
            Text(
                locf("模型 %@", temp(state.wallC)),
                color = wallBlue,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(loc("手摸 / 红外"), modifier = Modifier.weight(1f))
            // Passes zero decimals and a 0–90 range; edits only change shellC, and nothing is
            // learned until the button is pressed.
            LiveNumberField(shellC, { shellC = it }, decimals = 0, range = 0.0..90.0, width = 64.dp)
            Text(
                "°C",
                modifier = Modifier.padding(horizontal = 6.dp),
                color = AppColors.secondary,
            )
            // measuredShell reports whether the reading was taken; on false nothing is saved.
            OutlinedButton(onClick = {
                if (session.measuredShell(shellC)) {
                    // Adds the session's current calibration, paired with calibrationKey, to
                    // thermalCalibration so the learned value is kept in settings.
                    store.editSettings { s ->
                        s.copy(thermalCalibration = s.thermalCalibration + (session.calibrationKey to session.calibration))
                    }
                }
            }) { Text(loc("按此学习")) }
        }
        val measured = session.measuredShellC
        val outlet = session.calibration.outletC
        // Both must be non-null, otherwise the general explanation is shown; the outlet is rounded
        // to whole degrees, so 12.4 shows as "+12 °C".
        if (measured != null && outlet != null) {
            Caption(
                locf(
                    "已按 %@ 学习：出气温度 +%@",
                    temp(measured), "%.0f °C".format(outlet)
                )
            )
        } else {
            Caption(loc("压缩机 / Booster 出来的气比室温热，瓶子会更热。输入现在量到的瓶身温度，模型学习出气温度。"))
        }
    }
}
