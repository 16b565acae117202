/*
 * Draws one dive inside a chain card. ChainRowEntry wraps it in PlanListRow, so a tap opens the
 * editor and delete only stores the plan in the shared deleting state. ChainRowItem fills the row
 * with a number, the dive summary, a computed info line and, after the first dive, the surface
 * interval. The index i drives both the shown number and the lookup of this dive's PlanComputation
 * in results.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rendavan.divekit.PlanComputation
import com.rendavan.divekit.SavedPlan

/** 行程卡内的单个潜水行：点按打开编辑器，删除时记下待删计划。 */
internal class ChainRowEntry(
    private val state: AppState,
    private val plan: SavedPlan,
    private val deleting: MutableState<SavedPlan?>,
    private val i: Int,
    private val settings: AppSettings,
    private val results: List<PlanComputation?>,
) {
    @Composable
    fun Content() {
        PlanListRow(
            { openPlanEditor(state, plan) },
            { deleting.value = plan },
        ) {
            with(ChainRowItem(i, plan, settings, results)) { Content() }
        }
    }
}

/**
 * 行程卡内单个潜水行的内容：编号 + 潜水概要 + 计算信息（次行）
 * + 表面间隔（首潜除外）。
 */
private class ChainRowItem(
    private val i: Int,
    private val plan: SavedPlan,
    private val settings: AppSettings,
    private val results: List<PlanComputation?>,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            "${i + 1}",
            Modifier.width(24.dp),
            color = AppColors.teal,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(PlanText.diveSummary(plan, settings), fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    results.getOrNull(i)?.let { infoLine(it) } ?: loc("无法计算"),
                    Modifier.weight(1f),
                    color = AppColors.secondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The first dive has no preceding surface interval, so i = 0 skips this text.
                if (i > 0) Text(
                    locf("间隔 %@ h", gNumber(plan.surfaceIntervalHours)),
                    color = AppColors.secondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
