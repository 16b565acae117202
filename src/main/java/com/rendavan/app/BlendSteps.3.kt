/*
 * Draws a horizontal pressure bar for a blend plan, with labelled pressure marks underneath.
 * BlendPressureBar computes one scale maximum, `top`. It passes `top` to drawBlendSegments for the
 * canvas and uses the same value to place the labels, so the text lines up with the segment edges.
 * Segments after highlightIndex are faded.
 */
package com.rendavan.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.TankColor
import kotlin.math.max
import kotlin.math.min

private val orange = AppColors.caution

@Composable
fun BlendPressureBar(app: AppSettings, segments: List<BarSegment>, highlightIndex: Int? = null) {
    // Adds 8% headroom so the highest segment stops short of the right edge, e.g. a maximum of 200
    // gives a top of 216. An empty list gives 1.08.
    val top = (segments.maxOfOrNull { max(it.from, it.to) } ?: 1.0) * 1.08
    // Distinct pressure marks, dropping ones closer than 0.05 to the previous mark
    val ticks = buildList {
        // Zero is always included. Sorting lets each value be compared only with its neighbour, so
        // 0, 50, 50.03, 120 keeps 0, 50 and 120.
        for (d in (listOf(0.0) + segments.flatMap { listOf(it.from, it.to) }).sorted()) {
            if (lastOrNull() == null || d - last() > 0.05) add(d)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Canvas(Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(7.dp))) {
            drawBlendSegments(segments, highlightIndex, top, this)
        }
        BoxWithConstraints(Modifier.fillMaxWidth().wrapContentHeight()) {
            val w = maxWidth.value
            // Each label's half-width is estimated as text length times this scale plus 2 dp. For
            // "200" at font scale 1 that is 11.75 dp.
            val scale = LocalDensity.current.fontScale * 3.25f
            // Keep only labels that don't overlap the previous one; the last label always wins
            val kept = mutableListOf<Pair<Double, Float>>()
            for ((i, v) in ticks.withIndex()) {
                // Clamps the label centre so the whole label stays inside the row's width.
                val cx = min(max((v / top).toFloat() * w, app.p1n(v).length * scale + 2f), w - (app.p1n(v).length * scale + 2f))
                val lastKept = kept.lastOrNull()
                // Kept only if its left edge is at least 4 dp right of the previous kept label's
                // right edge.
                if (lastKept == null || cx - (app.p1n(v).length * scale + 2f) >= lastKept.second + app.p1n(lastKept.first).length * scale + 2f + 4) kept.add(v to cx)
                else if (i == ticks.size - 1) {
                    // An overlapping final mark replaces the previous kept label, so the highest
                    // pressure is always shown.
                    kept.removeAt(kept.size - 1)
                    kept.add(v to cx)
                }
            }
            for ((v, cx) in kept) {
                val iw = app.p1n(v).length * scale + 2
                Text(app.p1n(v), modifier = Modifier.offset(x = (cx - iw).dp, y = 0.dp), color = AppColors.secondary, fontSize = 10.sp, softWrap = false, maxLines = 1)
            }
        }
    }
}

private fun drawBlendSegments(
    segments: List<BarSegment>,
    highlightIndex: Int?,
    top: Double,
    scope: DrawScope
) {
    // Shares `top` with the labels, and negative pressures clamp to zero.
    fun x(v: Double) = (max(0.0, v) / top).toFloat() * scope.size.width
    val canvasHeight = scope.size.height
    scope.drawRect(AppColors.inputFill)
    segments.forEachIndexed { i, s ->
        val a = x(s.from)
        // Forces at least 1 px of width, so a zero-length segment stays visible.
        val b = max(a + 1, x(s.to))
        val faded = highlightIndex != null && i > highlightIndex
        val alpha = if (faded) 0.3f else 1f
        if (s.drain) {
            scope.drawRect(orange.copy(alpha = alpha), topLeft = Offset(a, 0f), size = Size(b - a, canvasHeight))
            // Diagonal black stripes over drained segments
            val stripe = Color.Black.copy(alpha = alpha)
            // Starting one canvas height left of `a` lets the first slanted stripe cover the left
            // corner. Stripes are 4 px wide, repeat every 9 px, and are clipped to a..b.
            var sx = a - canvasHeight
            while (sx < b) {
                scope.drawPath(Path().apply {
                    moveTo(max(a, sx), canvasHeight)
                    lineTo(min(b, sx + canvasHeight), 0f)
                    lineTo(min(b, sx + canvasHeight + 4), 0f)
                    lineTo(max(a, sx + 4), canvasHeight)
                    close()
                }, stripe)
                sx += 9
            }
        } else {
            scope.drawRect(getColor(TankColor.of(s.gas)).copy(alpha = alpha), topLeft = Offset(a, 0f), size = Size(b - a, canvasHeight))
        }
        if (highlightIndex == i) {
            // Drawn after the fill so the outline sits on top of it.
            scope.drawRect(Color.White, topLeft = Offset(a, 0f), size = Size(b - a, canvasHeight), style = Stroke(width = with(scope) { 2.dp.toPx() }))
        }
    }
}
