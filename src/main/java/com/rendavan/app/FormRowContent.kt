/*
 * Wraps FormRowCaption in a FormRow, passing store and app through unchanged.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

// MARK: - 取值说明行

@Composable
internal fun FormRowContent(
    store: BlenderStore,
    app: AppSettings,
) {
    FormRow { FormRowCaption(store, app) }
}
