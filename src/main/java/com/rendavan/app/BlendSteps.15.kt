package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.BlendPlanStep

private val orange = AppColors.caution

private val wallBlue = Color(0xFF64D2FF)

/**
 * Renders the live panel for one fill step. Before filling it shows the gas pill and a target
 * heading; while filling it shows a pulsing dot, the stop value and an optional cooldown
 * countdown. A temperature chart is drawn after the panel.
 */
@Composable
private fun Filling(settings: AppSettings, session: LiveBlendSession, step: BlendPlanStep, nowMillis: Long) {
    val f = session.phase as? LiveBlendSession.Phase.Filling
    val target = session.filling(nowMillis)
    // rest is true only when the phase is Filling and session.filling returns a target, and it
    // selects the in-progress layout everywhere below.
    val rest = f != null && target != null
    // 充气中且冷却等待尚未结束时,为等待结束的时刻
    val waiting = if (rest) session.fillHoldEnd()?.takeIf { it > nowMillis } else null
    val pulse = (nowMillis / 1000) % 2 == 0L   // 每秒切换一次的闪烁
    // Falls back to 0.0 outside Filling; a fill that started 90 000 ms ago gives 1.5 minutes.
    val elapsed = (f?.since?.let { nowMillis - it }?.div(60_000.0)) ?: 0.0   // mm:ss 走表(仅充气中)
    // 同一气体另有其他来源时,步骤标题内联在瓶名旁
    val multi = session.steps.any { val p = it.plan; p != null && p.gas == step.gas && p.supplyName != step.supplyName }
    // Cascade steps get a circled ordinal prefix from a 1-based index clamped to the fifth symbol,
    // so cascadeIndex 2 of 3 gives "② " and index 7 still gives "⑤ ".
    fun stepTitle(s: BlendPlanStep) = (if (s.cascadeCount > 1) listOf("①","②","③","④","⑤")[(s.cascadeIndex - 1).coerceAtMost(4)] + " " else "") + BlendText.verb(s.gas) + " · " + supplyTitle(s.supplyName)
    BlendPanel {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Before filling, show a large gas pill and a target-pressure heading with a down
                // arrow.
                if (!rest) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        GasPill(step.gas, large = true)
                        if (multi) Caption(stepTitle(step))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(loc("目标压力"), fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                        Icon(Icons.Default.ArrowDownward, null, tint = AppColors.accent, modifier = Modifier.size(28.dp))
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The red dot alternates each second between full and 30% opacity, driven
                        // by pulse.
                        Box(Modifier.size(8.dp).alpha(if (pulse) 1f else 0.3f)
                            .background(Color.Red, CircleShape))
                        if (multi) Caption(stepTitle(step))
                    }
                    // The hint switches to the after-cooldown wording while a hold is still
                    // pending.
                    Text(loc(if (waiting != null) "冷却后目标" else "压力表读到这个数就停"),
                        color = AppColors.secondary, fontSize = 15.sp)
                }
            }
            Text(mmss(elapsed))
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // 等待冷却或没有实时停止值时显示冷却后目标,否则显示当前停止值
                Big(settings, if (waiting != null || target == null) step.pressureAfter else target.stop,
                    if (waiting != null) AppColors.secondary else AppColors.accent)
            }
            // Only shown while cooldown holds. It gives a threshold 10% above pressureAfter (200
            // becomes 220, formatted by p1) and the remaining wait converted to minutes.
            if (waiting != null) Column(horizontalAlignment = Alignment.End) {
                Caption(locf("降到 %@", settings.p1(step.pressureAfter * 1.1)))
                Text(mmss(((waiting - nowMillis) / 60_000.0)),
                    color = wallBlue, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The resulting mix pill appears only before filling starts.
        if (!rest) GasPill(step.mixAfter)
        // During a fill with no pending hold, the settled pressure is restated under the live stop
        // value.
        if (rest && waiting == null) {
            Text(locf("冷却后 = %@", settings.p1(step.pressureAfter)), color = AppColors.secondary, fontSize = 15.sp)
        }
        // Resolve notes appear in every state.
        ResolveNotes(session)
    }
    // A live filling trajectory takes precedence; otherwise the resting state is charted against
    // the expected trajectory, with the now marker at 0.0.
    val trajectory = session.fillingTrajectory(nowMillis)
    if (trajectory != null) TemperatureChart(trajectory.state, trajectory.points, trajectory.now)
    else TemperatureChart(session.restingState(nowMillis), session.expectedTrajectory(nowMillis), 0.0)
}

@Composable
private fun ResolveNotes(session: LiveBlendSession) {
    // The recalculation note gets a ↻ prefix; the failure caption is checked separately, so both
    // can appear together.
    session.resolveNote?.let { Caption("↻ $it") }
    // orange is used only for this failure caption.
    if (session.resolveFailed) Caption(loc("无法按实际情况重算，按原方案继续。"), color = orange)
}
