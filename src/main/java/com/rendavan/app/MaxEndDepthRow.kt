/*
 * Shows one row with the deepest depth at which the gas stays within the planner's max END,
 * counting O₂ as narcotic per the planner setting and the environment.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.rendavan.divekit.DiveEnvironment
import com.rendavan.divekit.Gas
import com.rendavan.divekit.PlannerSettings

/** Max depth at the configured max END. */
@Composable
internal fun MaxEndDepthRow(
    app: AppSettings,
    plannerSettings: PlannerSettings,
    gas: Gas,
    env: DiveEnvironment,
) {
    // The raw gas.maxDepth result is shown like GasInfoView's depthOrUnlimited (a dash when
    // infinite, NaN or at least 1000), and the value is always drawn white.
    LabelRow(
        label = locf("END ≤ %@ 的最大深度", app.depth(plannerSettings.maxEND)),
        value = gas.maxDepth(plannerSettings.maxEND, plannerSettings.o2Narcotic, env).let {
            if (it.isInfinite() || it.isNaN() || it >= 1000) "—" else app.depth(it)
        },
        valueColor = Color.White,
    )
}
