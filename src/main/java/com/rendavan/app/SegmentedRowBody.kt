/*
 * Places segmentedRowContent inside a SegmentedRow, passing the same prefs and settings straight
 * through.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import com.rendavan.divekit.UnitPreferences

/**
 * 单位分段选择器行。
 */
@Composable
internal fun segmentedRowBody(prefs: UnitPreferences, settings: AppSettings) {
    SegmentedRow {
        segmentedRowContent(prefs, settings)
    }
}
