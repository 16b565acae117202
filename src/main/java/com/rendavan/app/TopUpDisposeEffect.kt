/*
 * When the effect is disposed, records the top-up gas through the store, reading the State at that
 * moment so the newest pair is used.
 */
package com.rendavan.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.rendavan.divekit.Gas

// On dispose, records the latest top-up gas if a first value is present
class TopUpDisposeEffect(
    private val store: BlenderStore,
    private val latest: State<Pair<Any?, Gas>>,
) : DisposableEffectResult {
    override fun dispose() {
        if (latest.value.first != null) store.recordTopUp(latest.value.second)
    }
}
