/*
 * Writes the spec being edited in specState into the library's user spec list, then closes the
 * editor.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.diveJson

// 底栏保存：JSON 深拷贝合成最终 CylinderSpec → userSpecs 按 id 就地替换或追加；
//   未启用浮力时两字段置 null 再落库。
@Composable
fun RowScope.SpecEditorSaveButton(
    canSave: Boolean,
    library: LibraryStore,
    onBack: () -> Unit,
    specState: MutableState<CylinderSpec>,
    hasBuoyancyState: MutableState<Boolean>,
) {
    BarButton(loc("保存"), canSave, true) {
        // The copy keeps the buoyancy clearing below away from the object still held in specState,
        // so the editor's own values are left as they were.
        val merged = diveJson.run {
            decodeFromString(CylinderSpec.serializer(), encodeToString(CylinderSpec.serializer(), specState.value))
        }
        if (!hasBuoyancyState.value) {
            merged.buoyancyFull = null
            merged.buoyancyEmpty = null
        }
        // 同 id 就地替换（保持列表原位），否则追加。
        val index = library.userSpecs.indexOfFirst { it.id == merged.id }
        // A new list is always passed and userSpecs itself is never changed. For example, with ids
        // [a, b, c] and a merged id of b, index 1 is overwritten, giving [a, b', c].
        library.setUserSpecs(
            if (index >= 0) library.userSpecs.toMutableList().also { it[index] = merged }
            else library.userSpecs + merged,   // 未找到：追加
        )
        onBack()
    }
}
