/*
 * Renders a single accent-coloured text whose key switches with validity.
 */
package com.rendavan.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button label: "保存" when the edit is valid, otherwise "放弃",
 * in the accent colour.
 */
@Composable
internal fun SaveLabel(valid: Boolean) {
    // Only the key passed to loc depends on valid; the colour stays the same either way.
    Text(
        text = loc(if (valid) "保存" else "放弃"),
        color = AppColors.accent,
    )
}
