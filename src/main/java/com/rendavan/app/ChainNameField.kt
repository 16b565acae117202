/*
 * Renders a name field for a dive chain's root plan. Each edit rebuilds library.plans, swapping
 * the matching entry for a renamed copy stamped with the current time and keeping every other plan
 * as it was.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.diveJson
import com.rendavan.divekit.nowMillis

/** 多潜链（行程）的名称输入框，改名写回 library。 */
internal class ChainNameField(private val root: SavedPlan, private val library: LibraryStore) {
    @Composable
    fun Content() {
        TextFieldRow(
            loc("计划名称"),
            root.name,
        ) { n ->
            library.setPlans(library.plans.map {
                // Plans are matched by id, so any entry sharing root's id gets the new name.
                if (it.id == root.id) {
                    // 经 JSON 往返得到深拷贝，再改名
                    val copy = diveJson.decodeFromString(
                        SavedPlan.serializer(),
                        diveJson.encodeToString(SavedPlan.serializer(), it),
                    )
                    copy.name = n
                    copy.modifiedAt = nowMillis()
                    copy
                } else it
            })
        }
    }
}
