/*
 * Shared building blocks for the gas-blending screens: two text formatters, a fixed colour pair, a
 * tinted card container, a full-width action button and a proportional colour bar. Each composable
 * is stateless and draws only from its arguments and the shared palette, so callers own all values
 * and recompose with new ones.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.format
import kotlin.math.max

/**
 * Shows no decimals, so 21.6 renders as "22 °C".
 */
private fun temp(c: Double): String = format("%.0f °C", c)

// Formats a duration in minutes as "mm:ss".
private fun mmss(minutes: Double): String {
    // Negative durations are clamped to zero, and toInt drops fractional seconds: 2.51 minutes is
    // 150.6 s, which becomes 150 s and so "02:30".
    val t = (max(0.0, minutes) * 60).toInt()
    return format("%02d:%02d", t / 60, t % 60)
}

// Gas blending colours, taken from the palette once.
private val orange = AppColors.caution
private val wallBlue = Color(0xFF64D2FF)
@Composable fun BlendPanel(
    color: Color? = null, border: Color? = null, pad: Dp = 14.dp, content: @Composable ColumnScope.() -> Unit,
) {
    // A given colour is used only as a 12% alpha tint behind the content, and the border is added
    // only when one is passed. Without a colour, the plain card background is used.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(color?.copy(alpha = 0.12f) ?: AppColors.card)
            .then(if (border != null) Modifier.border(2.dp, border, RoundedCornerShape(14.dp)) else Modifier)
            .padding(pad), verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

/**
 * The label uses the accent's paired text colour only when the button colour equals the accent
 * exactly. Every other colour gets black text. A minimum size of 9 is passed to FitText.
 */
@Composable fun BlendWideButton(title: String, color: Color = AppColors.accent, large: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().height(if (large) 56.dp else 48.dp), shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = if (color == AppColors.accent) AppColors.onAccent else Color.Black),
        contentPadding = PaddingValues(horizontal = 10.dp)) { FitText(title, if (large) 20f else 17f, minSize = 9f, fontWeight = FontWeight.Bold) }

@Composable fun BlendTricolorBar(parts: List<Pair<Double, Color>>, total: Double) {
    // A zero or negative total falls back to 1.0 to avoid dividing by zero.
    val t = if (total > 0) total else 1.0
    Row(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFF333333))) {
        // Each segment's share is value / total, clamped to 0..1, so 21 of 100 gives 0.21.
        parts.forEach { (value, c) -> Box(Modifier.fillMaxWidth((value / t).toFloat().coerceIn(0f, 1f)).fillMaxHeight().background(c)) }
    }
}
