/*
 * Holds small composable lambdas for profile screens: glyph labels, a close label, and a weighted
 * spacer that fills a form row. Storing them as private values lets one lambda be passed to any
 * matching content slot.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val chevronLabel: @Composable () -> Unit = { Text("⌄") }

private val closeLabel: @Composable () -> Unit = { Text(loc("关闭")) }

/**
 * The white glyph is drawn at 70% opacity; the info mark below uses 58% and is semibold.
 */
private val copyrightMark: @Composable () -> Unit = { Text("©", color = Color.White.copy(alpha = 0.7f), fontSize = 28.sp) }

private val infoMark: @Composable () -> Unit = { Text("ⓘ", color = Color.White.copy(alpha = 0.58f), fontSize = 26.sp, fontWeight = FontWeight.SemiBold) }

/**
 * This lambda has a RowScope receiver because Modifier.weight is only reachable in a row; weight
 * 1f takes the row's leftover width, and the spacer is 46 dp tall.
 */
private val rowSpacer: @Composable RowScope.() -> Unit = {
        Spacer(Modifier.weight(1f).height(46.dp))
    }

// Unlabelled form row that only holds the spacer content.
private val spacerRow: @Composable () -> Unit = { FormRow(content = rowSpacer) }
