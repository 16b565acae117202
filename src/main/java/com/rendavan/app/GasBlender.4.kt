/*
 * Shows the blend result for the chosen tank in a rounded bottom bar. It picks a title, subtitle,
 * colour and tap flag from whether a tank is chosen, whether a blend solution exists, or whether
 * the blender's calculation timed out. It then draws them as one row that pushes the blend-steps
 * screen through blenderPush when tapped.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.BlendSolution
import com.rendavan.divekit.Tank

// Bottom bar summarising the blend for the chosen tank; tapping it opens the blend steps
// when there is something to do.
@Composable
private fun ResultBar(state: AppState, tank: Tank?, solution: BlendSolution?) {
    val blender = state.blender
    val settings = state.settings
    // Branch order matters: a missing tank wins even when a solution exists, and a ready solution
    // wins over the timeout flag. Anything left over is shown as still calculating, with the four
    // values destructured from a Quad.
    val (title, subtitle, color, enabled) = when {
        tank == null -> Quad(loc("先选择气瓶"), loc("从气瓶库选一只被充瓶"), Color.Gray, false)
        solution != null -> {
            // The summary supplies both the heading and the bar colour for this solution.
            val (firstTitle, resultColor) = BlendResultSummary.title(solution, settings)
            Quad(
                firstTitle,
                BlendResultSummary.line(solution, settings),
                resultColor,
                !BlendResultSummary.nothingToDo(solution),
            )
        }
        // state() may return null, and the comparison with true treats null as not timed out.
        blender.state()?.timedOut == true -> Quad(loc("计算超时"), loc("请调整输入后再试"), AppColors.caution, false)
        else -> Quad(loc("计算中…"), " ", Color.Gray, false)
    }
    // Text and icon use onAccent only on the accent background; grey, caution and every other
    // colour get white.
    val onColor = if (color == AppColors.accent) AppColors.onAccent else Color.White
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.background)
            .navigationBarsPadding()
            .padding(horizontal = AppLayout.inset, vertical = 8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .background(if (color == AppColors.accent) color else color.copy(alpha = 0.85f), RoundedCornerShape(16.dp))
                .clickable(enabled = enabled) { blenderPush(state) { GasBlendSteps(state) } }
                .padding(16.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = onColor, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = onColor, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The chevron appears under the same flag that enables clickable, so it marks exactly
            // the tappable states.
            if (enabled) Icon(Icons.Default.ChevronRight, null, tint = onColor)
        }
    }
}
