/*
 * Defines the two labels of an update prompt as RowScope lambdas, so they fit Material button
 * content slots.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val updateNowLabel: @Composable RowScope.() -> Unit = {
                    Text(
                        loc("去更新"),
                    )
                }

/**
 * Same shape as the label above, with different text.
 */
private val laterLabel: @Composable RowScope.() -> Unit = {
                    Text(
                        loc("以后再说"),
                    )
                }
