/*
 * Draws a live blend session's steps as a row of equal-width tiles, one per card and drain-or-fill
 * group, dimming groups whose steps are all done and outlining the group holding the session's
 * current step.
 */
package com.rendavan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

/** Row of gas tiles for a live blend session, one tile per (card, drain) group of steps. */
@Composable
fun StepStrip(session: LiveBlendSession) {
    // Group by (card, isDrain); keys sort by card, with drain steps before the others on the same card.
    val groups = LinkedHashMap<Int, MutableList<Int>>()
    session.steps.indices.forEach { i ->
        val step = session.steps[i]
        // Cards 3 and 4 give drain 6, fill 7, drain 8 and fill 9, so keys never collide while
        // cards stay non-negative.
        val groupKey = step.card * 2 + (if (step.isDrain) 0 else 1)
        groups.getOrPut(groupKey) { mutableListOf() }.add(i)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Sorting replaces the map's insertion order, so tile order follows card number, not step
        // order.
        groups.toSortedMap().values.forEach { idxs ->
            val step = session.steps[idxs[0]]
            val allDone = idxs.all { session.steps[it].done }
            // Once the phase is Done, no tile is outlined even if the index still points at a
            // step.
            val isActive = idxs.any { it == session.index } && session.phase !is LiveBlendSession.Phase.Done
            Box(
                Modifier
                    .weight(1f)
                    .alpha(if (allDone) 0.7f else 1f)
                    .background(AppColors.card, RoundedCornerShape(8.dp))
                    .then(
                        if (isActive) Modifier.border(2.dp, AppColors.accent, RoundedCornerShape(8.dp))
                        else Modifier
                    )
                    .padding(6.dp),
                contentAlignment = Alignment.Center
            ) {
                // The gas shown comes only from the group's first step.
                BlendGasTile(step.gas, step.isDrain, allDone, 20.dp)
            }
        }
    }
}
