/*
 * Renders plan tanks as a sorted list of rows that can be swiped from end to start to dismiss.
 * Each row keeps its state under its tank id and records its own measured width. A dismissal is
 * accepted only once the drag offset reaches half that width, and then the id is passed to
 * onSwipe.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import com.rendavan.divekit.PlanTank
import kotlin.math.abs

/**
 * The sort is stable, so tanks that tie on O₂, He and name keep their input order.
 */
@Composable
fun SortedTankRows(
    app: AppSettings,
    tanks: List<PlanTank>,
    onChange: (PlanTank) -> Unit,
    onSwipe: (String) -> Unit,
    alwaysIcon: Boolean = false,
    onChangeTank: (String) -> Unit
) {
    // Sorted by O₂ (ascending), He (descending), then name (alpha).
    val sorted = tanks.sortedWith(compareBy<PlanTank>({ it.tank.o2 }, { -it.tank.he }, { it.tank.name }))
    sorted.forEach { t ->
        key(t.id) {
            // The width stays 0 until the first layout, and with w at 0 every dismissal is
            // rejected.
            val boxWidthPx = remember { mutableStateOf(0) }
            // The confirm lambda needs lateinit to read the state it is given to, and runCatching
            // treats an offset that is not yet set as 0.
            lateinit var swipe: SwipeToDismissBoxState
            swipe = rememberSwipeToDismissBoxState(
                confirmValueChange = { v ->
                    val w = boxWidthPx.value
                    // Only dismiss once the row has been dragged past half its width.
                    val pastHalf = w > 0 && abs(runCatching { swipe.requireOffset() }.getOrDefault(0f)) >= w * 0.5f
                    if (v == SwipeToDismissBoxValue.EndToStart && pastHalf) {
                        // For example, on a 400 px row a 150 px drag is under the 200 px half, so
                        // the row springs back, while a 220 px drag dismisses it.
                        onSwipe(t.id)
                        true
                    } else false
                },
                positionalThreshold = { total -> total * 0.5f }
            )
            SwipeToDismissBox(
                state = swipe,
                modifier = Modifier.onSizeChanged { boxWidthPx.value = it.width },
                enableDismissFromStartToEnd = false,
                backgroundContent = { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {} }
            ) {
                // The opaque card background hides the empty background content while the row is
                // dragged.
                Box(Modifier.background(AppColors.card)) {
                    PlanTankRow(app, t, alwaysIcon = alwaysIcon, onChange = onChange) { onChangeTank(t.id) }
                }
            }
        }
    }
}
