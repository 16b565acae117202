/*
 * Confirm button for a switch-depth edit. It is enabled by a precomputed check, but on click it
 * re-runs context.check on the current depth and saves and navigates back only when that passes.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.rendavan.gasselection.GasSelector

/** 确认按钮：校验通过才写回并返回，否则不做任何事。 */
private class SwitchDepthEditorButton(
    private val result: GasSelector.OverrideCheck,
    private val context: SwitchEditContext,
    private val depth: Double,
    private val onSave: (Double) -> Unit,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun RowScope.invoke() {
        BarButton(
            label = loc("确认"),
            enabled = result.isValid,
            primary = true,
            onClick = {
                if (context.check(depth).isValid) {
                    // onSave runs before onBack, so the depth is written before leaving.
                    onSave(depth)
                    onBack()
                }
            },
        )
    }
}

/**
 * 切气深度编辑页：新深度先经 [SwitchEditContext.check]（GasSelector.checkOverride）校验，通过时
 * 确认写入计划的切气覆盖并返回；不通过时确认按钮不可用，并提示原因。
 */
@Composable
fun SwitchSheetContent(context: SwitchEditContext, model: PlanEditorModel, router: Router) {
    val app = LocalApp.current.settings
    var depth by remember { mutableStateOf(context.mark.depth) }
    val result = context.check(depth)
    val onBack = { router.sheets.pop() }
    AppScreen(
        title = loc("切换深度") + " · " + context.mark.gas.badge,
        onBack = onBack,
        trailing = {
            with(SwitchDepthEditorButton(result, context, depth, { d ->
                model.edit { setSwitchOverride(context.mark.gas, context.phase, d) }
            }, onBack)) { invoke() }
        },
    ) {
        FormSection(footer = if (result.isValid) null else loc("这个深度不能切换到该气体。")) {
            row { DepthRow(app, loc("切换深度"), depth, onChange = { depth = it }) }
        }
    }
}
