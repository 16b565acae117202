package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.PlanTank
import com.rendavan.divekit.PressureUnit
import com.rendavan.divekit.format
import kotlin.math.absoluteValue

/**
 * Replaces only the inner tank with a copy whose oxygen fraction is passed to withMix by position,
 * then hands the new PlanTank to onChange; the caller keeps ownership of state.
 */
private fun planTankMixFirst(
    tank: PlanTank,
    oxygen: Double,
    onChange: (PlanTank) -> Unit,
) = onChange(tank.copy(tank = tank.tank.withMix(oxygen)))

/**
 * Same as the oxygen variant, but passes helium by name so withMix's first parameter keeps its
 * default.
 */
private fun planTankMixSecond(
    tank: PlanTank,
    helium: Double,
    onChange: (PlanTank) -> Unit,
) = onChange(tank.copy(tank = tank.tank.withMix(helium = helium)))

private fun planTankPressure(
    tank: PlanTank,
    unit: PressureUnit,
    value: Double,
    onChange: (PlanTank) -> Unit,
) {
    // Converts the entered value from the display unit with toBar before storing it in
    // pressureBar.
    onChange(tank.copy(pressureBar = unit.toBar(value)))
}

@Composable
private fun SetpointLine(settings: AppSettings, profile: DiveProfile) {
    val upper = loc("底部") + " SP" + format("%.2f", profile.highSetpoint)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Only show the deco setpoint switch when it differs from the bottom setpoint
        if (profile.effectiveDecoSetpoint.minus(profile.highSetpoint).absoluteValue > 0.005) {
            // Reached only when the setpoints differ by more than 0.005; for example 1.30 and
            // 1.304 differ by 0.004, print alike under %.2f, and take the Caption branch.
            Text(
                upper + " · " + settings.depth(profile.effectiveDecoSetpointDepth),
                color = AppColors.secondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The first Text's weight without fill lets it shrink and ellipsize, so this arrow and
            // the deco setpoint keep their width.
            UpFromLineArrow(AppColors.secondary)
            Text(
                "SP" + format("%.2f", profile.effectiveDecoSetpoint),
                color = AppColors.secondary,
                fontSize = 12.sp,
                maxLines = 1,
                softWrap = false,
            )
        } else {
            // Shows only the bottom setpoint.
            Caption(upper)
        }
    }
}
