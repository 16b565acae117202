/*
 * Renders the bailout drill screen by handing BailoutTablesPager the ccAt rows and summary, when
 * ccAt exists, beside the current result's rows, summary and ICD warnings. Three remembered
 * lambdas let the pager ask whether a switch mark is editable or already overridden, and open its
 * editing sheet. Each lambda is rebuilt only when its remember keys change.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rendavan.divekit.BailoutResult
import com.rendavan.divekit.DiveEnvironment
import com.rendavan.divekit.GFPair
import com.rendavan.divekit.GasSwitchMark
import com.rendavan.divekit.ICDCheck
import com.rendavan.divekit.ICDWarning
import com.rendavan.divekit.RuntimeFormat
import com.rendavan.divekit.RuntimeRow
import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.DiveProfile

@Composable
internal fun BailoutDrillViewContent(
    plan: SavedPlan, params: DiveProfile, app: AppSettings,
    current: BailoutResult, ccAt: BailoutResult?, worst: BailoutResult?,
    drillGF: GFPair, env: DiveEnvironment,
    model: PlanEditorModel, router: Router
) {
    // 该切气点能否打开编辑页
    val canEditSwitch = remember(plan, params, app, current) {
        { mark: GasSwitchMark ->
            switchContext(plan, params, app, mark, current.plan) != null
        }
    }
    // 该气体是否已有手动切气覆盖
    val isReadOnlySwitch = remember(plan) { { mark: GasSwitchMark -> plan.switchOverrides.any { it.gas == mark.gas } } }
    // Resolves the switch context again at tap time and pushes a sheet only when switchContext
    // returns non-null, so marks that canEditSwitch rejects do nothing.
    val openSwitchSheet = remember(plan, params, app, current, router, model) {
        { mark: GasSwitchMark ->
            switchContext(plan, params, app, mark, current.plan)?.let { context -> router.sheets.push { SwitchSheetContent(context, model, router) } }
            Unit
        }
    }

    Box(Modifier.padding(horizontal = 8.dp, vertical = 12.dp)) {
        // The current summary's flag is true only when its time equals the worst result's time,
        // and the ccAt summary always passes false.
        BailoutTablesPager(
            app,
            ccAt?.plan?.rows ?: emptyList(),
            current.plan.rows,
            ccAt?.let { PlanSummary(it.runtime, it.timeToSurface, drillGF.label, false, it.plan.firstStopDepth, it.plan.cns, it.plan.otu) },
            PlanSummary(current.runtime, current.timeToSurface, drillGF.label, current.time == worst?.time,
                current.plan.firstStopDepth, current.plan.cns, current.plan.otu),
            ICDCheck.warnings(current.plan, env),
            canEditSwitch,
            isReadOnlySwitch,
            openSwitchSheet
        )
    }
}

/**
 * 逃生演练表：当前逃生方案一页；有留在回路上升的对照时，它在前一页。每页是摘要行和运行表，
 * 切气编辑只对逃生方案开放。
 */
@Composable
private fun BailoutTablesPager(
    app: AppSettings,
    ccRows: List<RuntimeRow>,
    rows: List<RuntimeRow>,
    ccSummary: PlanSummary?,
    summary: PlanSummary,
    icd: List<ICDWarning>,
    canEdit: (GasSwitchMark) -> Boolean,
    readOnly: (GasSwitchMark) -> Boolean,
    onEdit: (GasSwitchMark) -> Unit,
) {
    val pages = listOfNotNull(ccSummary?.let { it to ccRows }, summary to rows)
    val pager = rememberPagerState { pages.size }
    HorizontalPager(pager, verticalAlignment = Alignment.Top) { page ->
        val (s, r) = pages[page]
        val isCurrent = page == pages.size - 1
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(loc(if (isCurrent) "逃生" else "留在回路上升"), color = AppColors.secondary, fontSize = 13.sp)
            RuntimeSummaryLine(summaryItems(s, app))
            if (isCurrent) RuntimeTable(app, r, icd, canEdit, readOnly, onEdit)
            else RuntimeTable(app, r, emptyList(), { false }, { false }, {})
        }
    }
}

/** A drill summary as label / value items; a worst-case TTS is marked. */
private fun summaryItems(s: PlanSummary, app: AppSettings): List<SummaryItem> = listOfNotNull(
    SummaryItem("RT", "${RuntimeFormat.clock(s.runtime)} min"),
    SummaryItem("TTS", "${RuntimeFormat.duration(s.tts)} min" + if (s.ttsIsWorst) " ▲" else "", if (s.ttsIsWorst) AppColors.caution else Color.White),
    SummaryItem(loc("首停"), s.firstStop?.let { app.depth(it) } ?: loc("免减压")),
    s.cns?.let { SummaryItem("CNS", "${displayInt(it)} %") },
    s.otu?.let { SummaryItem("OTU", "${displayInt(it)}") },
    SummaryItem("GF", s.gf),
)
