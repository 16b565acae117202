/*
 * Holds an editable copy of a saved plan as Compose state. Each edit works on a fresh JSON copy
 * that replaces draft, so every change triggers recomposition.
 */
package com.rendavan.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.diveJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/// 计划编辑草稿。
/// - [isNew]：true=新建
/// - [lastSaved]：上次保存的快照
class PlanEditorModel(initial: SavedPlan, val isNew: Boolean) {
    var draft by mutableStateOf(diveJson.decodeFromString<SavedPlan>(diveJson.encodeToString(initial)))          // 经 JSON 往返得到的独立副本
    /**
     * lastSaved starts as the same object as the first draft.
     */
    var lastSaved: SavedPlan = draft

    /// 在草稿**副本**上改、结束再落回。
    fun edit(block: SavedPlan.() -> Unit) {
        // Changing a copy keeps lastSaved unchanged, and assigning a new object is what notifies
        // Compose.
        val d = diveJson.decodeFromString<SavedPlan>(diveJson.encodeToString(draft)); block(d);
        draft = d
    }
}
