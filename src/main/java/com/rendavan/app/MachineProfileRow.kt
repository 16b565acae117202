/*
 * Renders one profile row backed by the app's settings store; deleting only records the profile in
 * the caller's deleting state, and a tap pushes an editor sheet for it.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.DiveProfile

/** 机型下一行 Profile：删除时记入 deleting，点开进 `ProfileEditorSheet`。 */
@Composable
fun MachineProfileRow(state: AppState,
    profile: DiveProfile,
    router: Router,
    deleting: MutableState<DiveProfile>,
) {
    ProfileRow(
        app = state.settings,
        p = profile,
        onLongClick = { deleting.value = profile },
        onClick = { router.sheets.push { ProfileEditorSheet(profile = profile, router = router) } },
    )
}
