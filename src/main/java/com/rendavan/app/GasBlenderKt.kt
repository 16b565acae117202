/*
 * Draws the supplies part of the blend page: a strategy picker, one row per supply, an "add
 * supply" row, and a delete confirmation dialog. Everything it shows comes from
 * state.blender.problem, and every change goes back through store.editProblem. Tapping a row calls
 * onEdit with that supply, and the add row calls it with null. A long press puts the supply in
 * pendingDelete, which shows the dialog, and confirming removes every supply with the same id.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.BlendSupply

// 调配页的气源区：策略选择、气源列表和删除确认
@Composable
fun BlendSuppliesSections(state: AppState, onEdit: (BlendSupply?) -> Unit) {
    val store = state.blender
    val library = state.library
    val settings = state.settings
    val problem = store.problem
    // The picker shows effectiveStrategy rather than whatever was last stored. This keeps the
    // highlighted segment among the options even when least-helium is not offered.
    val strategy = problem.effectiveStrategy
    val isCustom = strategy == com.rendavan.divekit.BlendStrategy.custom
    // 可选的调配策略；省氦只在当前问题支持时出现
    val options = buildList {
        if (problem.offersLeastHelium) add(com.rendavan.divekit.BlendStrategy.leastHelium)
        add(com.rendavan.divekit.BlendStrategy.simplest)
        add(com.rendavan.divekit.BlendStrategy.custom)
    }
    Column(
        modifier = Modifier.padding(horizontal = AppLayout.inset)
            .padding(top = AppLayout.sectionSpacing),
    ) {
        Text(
            loc("可用气源").uppercase(),
            color = AppColors.secondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
        )
        // Choosing a segment writes the strategy into the problem. The next recomposition then
        // recomputes isCustom, the row order and the footer text.
        com.rendavan.app.Segmented(
            options = options,
            selection = strategy,
            name = { when (it) {
                com.rendavan.divekit.BlendStrategy.leastHelium -> loc("省氦")
                com.rendavan.divekit.BlendStrategy.simplest -> loc("最简单")
                com.rendavan.divekit.BlendStrategy.custom -> loc("自定义")
            } },
            onSelect = { v -> store.editProblem { this.strategy = v } },
        )
    }

    // The rows iterate this derived list, not problem.supplies. The two orders match only in
    // custom mode.
    val allSupplies = problem.supplies
    // 非自定义：按 Gas.blendOrder 排序；同一种气按压力从低到高，先用低压瓶。
    // 自定义：保持用户设定的优先顺序。
    val supplies = if (isCustom) allSupplies else allSupplies.sortedWith(Comparator<com.rendavan.divekit.BlendSupply> { a, b ->
        if (a.gas != b.gas) { if (com.rendavan.divekit.Gas.blendOrder(a.gas, b.gas)) -1 else 1 }
        else a.pressure.compareTo(b.pressure)
    })
    // 等待二次确认删除的气源
    var pendingDelete by remember { mutableStateOf<com.rendavan.divekit.BlendSupply?>(null) }
    // The footer joins the hint for the current mode with the booster and drain switches. Both
    // switches are read from the problem here and can only be changed in settings.
    FormSection(
        footer = loc(
            if (isCustom) "点气源可编辑，长按删除。按列表顺序优先使用，用 ↑ ↓ 调整顺序。"
            else "点气源可编辑，长按删除。同一种气有多瓶时先用低压瓶。"
        ) + "\n" + locf("Booster：%@ · 允许放气：%@（在设置里修改）",
                    if (problem.booster) loc("开") else loc("关"),
                    if (problem.allowDrain) loc("开") else loc("关")),
    ) {
        // i is a position in the displayed list. Moving is offered only in custom mode, where that
        // list keeps the problem's own order, so i also indexes this.supplies.
        supplies.forEachIndexed { i, sp ->
            row {
                val spGaisu = com.rendavan.divekit.BlenderViewModel.gaisu(sp.startO2, sp.startHe, sp.startN2)
                // A supply with pressure 0 shows only a dash. Its value column shrinks from 0.46
                // to 0.30 of the row.
                val spHas = sp.pressure > 0
                FormRow(
                    // 氧% 放左侧紧跟气源名；氦%·压力只在有余量 (pressure>0) 时显示
                    leading = { Text(spGaisu, color = AppColors.secondary, fontSize = 13.sp) },
                    title = supplyTitle(sp.name),
                    // 自定义顺序下可上下移动，移出列表范围时忽略
                    onMove = if (isCustom) { dir ->
                        val j = i + dir
                        // For example, i=2 with dir=-1 gives j=1, so the supply at 2 moves above
                        // its neighbour at 1. Moving the first row up gives j=-1, which is outside
                        // indices and changes nothing.
                        if (j in supplies.indices) store.editProblem {
                            val l = this.supplies.toMutableList()
                            val x = l.removeAt(i); l.add(j, x); this.supplies = l
                        }
                        // The lambda ends on an explicit Unit so that it returns Unit whether or
                        // not the move happened.
                        Unit
                    } else null,
                    valueWeight = if (spHas) 0.46f else 0.30f,
                    value = { Text(
                        if (spHas) locf(
                            if (settings.isImperial) "%@ · %@ PSI" else "%@氦 · %@ bar",
                            com.rendavan.divekit.BlenderViewModel.heStr(sp.startO2, sp.startHe, sp.startN2),
                            com.rendavan.divekit.BlenderViewModel.pressStr(sp.pressure, settings.isImperial))
                        else loc("—"),
                        fontSize = 14.sp, color = AppColors.secondary) },
                    action = null,
                    onClick = { onEdit(sp) },
                    onLongPress = { pendingDelete = sp },
                    last = i == supplies.size - 1,
                )
            }
        }
        // This row always sits after the supplies. Passing null to onEdit asks the caller to
        // create a new supply instead of editing one.
        row {
            FormRow(
                title = loc("添加气源"),
                action = { SfIcon("plus", tint = AppColors.accent, size = 18) },
                onClick = { onEdit(null) },
            )
        }
    }
    // 长按删除前的二次确认
    pendingDelete?.let { del ->
        ConfirmDialog(
            title = loc("删除气源？"),
            message = supplyTitle(del.name),
            confirm = loc("删除"),
            onConfirm = {
                store.editProblem { this.supplies = this.supplies.filter { s -> s.id != del.id } }
            },
            onDismiss = { pendingDelete = null },
        )
    }
}
