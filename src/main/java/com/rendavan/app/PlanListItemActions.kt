/*
 * Builds one plan-list row whose actions depend on whether the plan belongs to a multi-dive chain;
 * the chain is looked up once and shared by both handlers and the row content.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.PlanChain
import com.rendavan.divekit.SavedPlan

/// One row of the plan list: a chain of dives opens the chain view, a single dive the
/// plan editor; deleting marks either the whole chain or just this plan.
@Composable
internal fun planListItemActions(
    p: SavedPlan,
    library: LibraryStore,
    state: AppState,
    deleteChain: MutableState<SavedPlan?>,
    deleteSingle: MutableState<SavedPlan?>,
    app: AppSettings,
) {
    // A chain of one dive counts as a single plan; delete only sets a pending state value, so the
    // actual removal is left to whoever observes deleteChain or deleteSingle.
    val chain = PlanChain.dives(p, library.plans)
    PlanListRow(
        { if (chain.size > 1) openChain(state, p.id) else openPlanEditor(state, p) },
        { if (chain.size > 1) deleteChain.value = p else deleteSingle.value = p },
    ) { with(PlanRowSlot(chain, app, state, p)) { Content() } }
}
