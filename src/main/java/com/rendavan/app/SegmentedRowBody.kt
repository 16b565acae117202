/*
 * Places segmentedRowContent inside a SegmentedRow, passing the same prefs and settings straight
 * through.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.UnitPreferences
import com.rendavan.divekit.UnitPreset

/**
 * 单位分段选择器行。
 */
@Composable
internal fun segmentedRowBody(prefs: UnitPreferences, settings: AppSettings) {
    SegmentedRow {
        segmentedRowContent(prefs, settings)
    }
}

/**
 * 单位预设：公制 / 英制；单项改过时显示「自定义」，选它不改任何单位。
 */
@Composable
internal fun segmentedRowContent(prefs: UnitPreferences, settings: AppSettings) {
    Segmented(
        options = UnitPreset.entries,
        selected = prefs.preset,
        label = {
            loc(
                when (it) {
                    UnitPreset.metric -> "公制"
                    UnitPreset.imperial -> "英制"
                    UnitPreset.custom -> "自定义"
                },
            )
        },
        onSelect = { if (it != UnitPreset.custom) settings.update(UnitPreferences.of(it)) },
    )
}
