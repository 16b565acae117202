/*
 * Renders the draining step of a live blend session as a Compose panel. Draining reads the
 * session's filling phase, hold end and starting state at the given nowMs. It uses them to choose
 * between a live valve-closing reading and the settled target. It then charts temperature from the
 * filling trajectory or, failing that, the expected resting one. Every value is recomputed from
 * nowMs, so updates come only from recomposing with a new time.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.format

private val orange = AppColors.caution

private val wallBlue = Color(0xFF64D2FF)

// Draining step: elapsed time, the gauge reading to close the valve at (or the
// warm-back target while holding), then the temperature chart.
@Composable
private fun Draining(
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
