/*
 * Shows the booster outlet temperature row for a blend problem and writes edits back through the
 * store. Each run reads the current boosterOutletC from the problem, passes the app settings
 * unchanged to OutletTemperatureRow, and hands it a change callback that is remembered across
 * recompositions.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rendavan.divekit.BlendProblem

internal class BlenderOutletTempContent(
    private val app: AppSettings,
    private val problem: BlendProblem,
    private val store: BlenderStore,
) {
    @Composable
    operator fun invoke() {
        val outletC: Double = this.problem.boosterOutletC
        // Only the store keys this cache: the callback writes the row's value into
        // boosterOutletC as it arrives, with no unit captured, so nothing else can make it
        // stale.
        val onChange = remember(store) {
            { value: Double ->
                store.editProblem {
                    this.boosterOutletC = value
                }
            }
        }
        // The row receives the app settings and the raw stored temperature; this class does no
        // conversion of its own.
        OutletTemperatureRow(app, outletC, onChange)
    }
}
