/*
 * Renders the editable list of dive levels: a header with an add action, one row per level holding
 * a depth field and a bottom-time field, and a note on how bottom time is counted. Depth is stored
 * in one unit and shown in the user's unit through settings.units.depth, while minutes pass
 * through unchanged. Every change goes to the model, either directly via model.edit or via the
 * levelsDepthChanged, levelsMinutesChanged and levelsRemoveAt helpers. The rows are rebuilt from
 * model.draft.levels on each recomposition, so the screen shows whatever the model holds.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.PlanLevel
import kotlin.math.ceil
import kotlin.math.floor

@Composable
private fun LevelsSection(settings: AppSettings, model: PlanEditorModel) {
    val depth = settings.units.depth
    Column(modifier = Modifier.padding(horizontal = AppLayout.inset).padding(top = AppLayout.sectionSpacing)) {
        Row(modifier = Modifier.padding(start = 16.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                loc("深度 / 底部时间"),
                modifier = Modifier.weight(1f),
                color = AppColors.secondary, fontSize = 13.sp,
            )
            Text(
                "＋ ${loc("添加")}",
                color = AppColors.accent, fontSize = 15.sp,
                modifier = Modifier
                    .clickable {
                        // A new level copies the last level's stored depth, or 30.0 when the list
                        // is empty, and always starts at 10.0 minutes; the list is replaced rather
                        // than mutated, so the model sees a new value.
                        model.edit {
                            val last = levels.lastOrNull()
                            levels = levels + PlanLevel(depth = last?.depth ?: 30.0, minutes = 10.0)
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        Column(modifier = Modifier.fillMaxWidth().background(AppColors.card, RoundedCornerShape(10.dp))) {
            // Field labels are hidden on narrow screens or at a large system font scale.
            val configuration = LocalConfiguration.current
            // Either test alone makes the layout narrow: a 411dp screen at font scale 1.3 drops
            // the labels because of the scale check.
            val isNarrow = configuration.screenWidthDp < 360 || configuration.fontScale > 1.15f
            model.draft.levels.forEachIndexed { idx, lv ->
                if (idx > 0) HorizontalDivider(Modifier.padding(start = 16.dp), 0.5.dp, AppColors.separator)
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp)) {
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        if (!isNarrow) FitText(loc("深度"), 16f, Modifier.weight(1f, fill = false), 8f)
                        Spacer(Modifier.width(6.dp))
                        // The field shows depth rounded to a whole display unit, so a stored depth
                        // that converts to 98.4 appears as 98; the range bounds are rounded inward
                        // with ceil and floor, so both whole-number limits stay inside
                        // InputRange.depth after conversion.
                        LiveNumberField(
                            value = Math.round(depth.display(lv.depth)).toDouble(),
                            onValueChange = { v -> levelsDepthChanged(model, lv, depth, v) },
                            decimals = 0,
                            range = ceil(depth.display(InputRange.depth.start))..floor(depth.display(InputRange.depth.endInclusive)),
                            width = 60.dp,
                        )
                        Text(depth.symbol, modifier = Modifier.padding(start = 4.dp), color = AppColors.secondary, softWrap = false, maxLines = 1)
                    }
                    Spacer(Modifier.width(10.dp))
                    // The minutes group gets weight 1.25 against 1 for depth and is end-aligned,
                    // so its field sits toward the remove button.
                    Row(modifier = Modifier.weight(1.25f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
                        if (!isNarrow) FitText(loc("底部时间"), 16f, Modifier.weight(1f, fill = false), 8f)
                        Spacer(Modifier.width(6.dp))
                        LiveNumberField(
                            value = lv.minutes,
                            onValueChange = { v -> levelsMinutesChanged(model, lv, v) },
                            decimals = 0,
                            range = InputRange.segmentMinutes,
                            width = 52.dp,
                        )
                        Text("min", modifier = Modifier.padding(start = 4.dp), color = AppColors.secondary, softWrap = false, maxLines = 1)
                    }
                    // The remove button appears only while more than one level exists; otherwise a
                    // spacer of the same 32dp width keeps both fields in the same place.
                    if (model.draft.levels.size > 1) {
                        // The click removes by the index captured when this row was composed.
                        IconButton(onClick = { levelsRemoveAt(model, idx) }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Default.RemoveCircle, contentDescription = "删除", tint = AppColors.secondary)
                        }
                    } else {
                        Spacer(Modifier.width(32.dp))
                    }
                }
            }
        }
        // The note follows settings.planner.levelTimeIncludesDescent: when set, bottom time is
        // runtime from entering the water and includes descent; otherwise it is the time spent at
        // that depth, excluding descent.
        Text(
            loc(if (settings.planner.levelTimeIncludesDescent)
                "底部时间为从入水起的运行时间（含下潜）。"
            else "底部时间为在该深度的停留时间（不含下潜）。"),
            color = AppColors.secondary, fontSize = 13.sp,
            modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp)
        )
    }
}
