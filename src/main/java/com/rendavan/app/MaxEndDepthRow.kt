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
    // The raw gas.maxDepth result goes through depthOrUnlimited with the app settings for display,
    // and the value is always drawn white.
    LabelRow(
        label = locf("END ≤ %@ 的最大深度", app.depth(plannerSettings.maxEND)),
        value = GasInfoView.depthOrUnlimited(
            app, gas.maxDepth(plannerSettings.maxEND, plannerSettings.o2Narcotic, env)
        ),
        valueColor = Color.White,
    )
}
