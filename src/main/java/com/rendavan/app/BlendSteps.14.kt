/*
 * Builds the gas-blending step screen. A helper picks how long each step dwells, and `BlendPanel`
 * draws the rounded, bordered, centred card used for every status box. `FullDrain` reads a
 * `LiveBlendSession` at one moment `time` and uses it in three places: the drain instruction card,
 * the temperature chart, and an optional card previewing the next fill. All three read session
 * state for that same `time`, so the text and the chart stay in step.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.BlendPlanStep

/**
 * Mixing steps (fill / drain) and the live temperature step chart.
 */


private fun blendBackground(): Color =
    if (AppColors.isDark) Color(0xFF0A0A0C) else Relic.canvas

/** Dwell time in milliseconds: 2.5 s normally, shorter in trial mode. */
private fun blendDuration(plan: BlendPlanStep, settings: SettingsView): Long =
    if (settings.trialMode) {
        // In trial mode drain steps wait 800 ms and every other kind waits 700 ms, so a trial fill
        // step returns 700.
        if (plan.kind == StepKind.DRAIN) 800L else 700L
    } else {
        // Outside trial mode every step gets 2500 ms, whatever its kind.
        2500L
    }

// ── Status panel ──

@Composable
fun BlendPanel(
    glowColor: Color?,
    border: Color?,
    heightFraction: Float,
    body: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    val base = Modifier.fillMaxWidth()
    // Only a positive fraction sets a height, so 0.5 fills half the space available. Zero or less
    // lets the content decide the height.
    val frame = if (heightFraction > 0f) base.fillMaxHeight(heightFraction) else base
    // Clipping before the background keeps the fill inside the rounded corners. A glow colour
    // fades from 12% alpha at the top to transparent.
    val panel = frame.clip(shape).then(
        if (glowColor != null) {
            Modifier.background(
                Brush.verticalGradient(
                    listOf(glowColor.copy(alpha = 0.12f), Color.Transparent)
                )
            )
        } else {
            Modifier.background(AppColors.surface)
        }
    )
    // The border reuses the clip shape so its outline follows the corners. Padding is applied
    // after the border, which keeps content off the outline.
    Column(
        modifier = panel
            .border(
                1.dp,
                if (border != null) border.copy(alpha = 0.45f) else AppColors.line,
                shape,
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = body,
    )
}

private val orange = AppColors.caution

// ── Full mode ──

@Composable
private fun FullDrain(app: AppSettings, session: LiveBlendSession, step: LiveStep, time: Long) {
    // The settled reading at `time` is the start point. Later the card shows `target - from`; for
    // example, a target of 50 with a settled reading of 80 prints -30 through `p1d`.
    val from = session.restingState(time).settled
    BlendPanel(orange, orange, 0f) {
        Text(
            locf("第 %d 步 · 放气", step.card),
            color = orange,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(loc("打开阀门，放到"), color = AppColors.secondary, fontSize = 15.sp)
        Big(app, step.target, orange, 0)
        Text(
            app.p1d(step.target - from) + " · " + loc("放完关阀"),
            color = AppColors.secondary,
            fontSize = 15.sp,
        )
    }
    TemperatureChart(session.restingState(time), session.expectedTrajectory(time), 0.0)
    // The preview card appears only when the session has an upcoming step with a plan. Otherwise
    // nothing follows the chart.
    session.upcoming?.plan?.let { upcoming ->
        BlendPanel(null, null, 0f) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Caption(loc("下一步"))
                BlendGasTile(upcoming.gas, on = false, selected = false, size = 24.dp)
                Text(
                    locf("%@ · 充到 %@", BlendText.verb(upcoming.gas), app.p1(upcoming.pressureAfter)),
                    fontSize = 15.sp,
                )
            }
        }
    }
}
