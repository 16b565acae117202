/*
 * Captions a form row with the localized model title, the ambient temperature formatted by app
 * settings, and a fixed isothermal note.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// MARK: - 取值行说明：模型 · 环境温度

@Composable
internal fun RowScope.FormRowCaption(
    store: BlenderStore,
    app: AppSettings,
) {
    Caption(locf("%@ · %@ · 等温均压，冷却后压力会降。",
        loc(store.settings.model.title),
        app.temperature(store.settings.ambientC)))
}
