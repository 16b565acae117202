/*
 * Renders a Compose panel that sets the thermal model's wall temperature beside a bottle
 * temperature the user types in. The typed value stays in local state until the learn button
 * passes it to the live blend session. Only when the session accepts it is the session's
 * calibration written back into settings under the session's calibration key. The caption then
 * reads the session's stored measurement and outlet value, not the field.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.ThermalState
import com.rendavan.divekit.format

/**
 * ARGB colour for the model's wall-temperature readout.
 */
private val wallBlue = Color(0xFF64D2FF)

// Panel where the user enters a measured bottle temperature so the thermal model can learn the outlet temperature.
@Composable
private fun MeasuredShell(
    settings: AppSettings,
    store: BlenderStore,
    session: LiveBlendSession,
    state: ThermalState,
) {
    // Starts at 40 °C and lives only in this composition, so it is not taken from the session and
    // resets when the panel leaves composition.
    var shellC by remember { mutableStateOf(40.0) }
    BlendPanel {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                loc("实测瓶温"),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
            )
            Text(
                locf("模型 %@", temp(state.wallC)),
                color = wallBlue,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(loc("手摸 / 红外"), modifier = Modifier.weight(1f))
            // Passes zero decimals and a 0–90 range; edits only change shellC, and nothing is
            // learned until the button is pressed.
            LiveNumberField(shellC, { shellC = it }, decimals = 0, range = 0.0..90.0, width = 64.dp)
            Text(
                "°C",
                modifier = Modifier.padding(horizontal = 6.dp),
                color = AppColors.secondary,
            )
            // measuredShell reports whether the reading was taken; on false nothing is saved.
            OutlinedButton(onClick = {
                if (session.measuredShell(shellC)) {
                    // Adds the session's current calibration, paired with calibrationKey, to
                    // thermalCalibration so the learned value is kept in settings.
                    store.editSettings { s ->
                        s.copy(thermalCalibration = s.thermalCalibration + (session.calibrationKey to session.calibration))
                    }
                }
            }) { Text(loc("按此学习")) }
        }
        val measured = session.measuredShellC
        val outlet = session.calibration.outletC
        // Both must be non-null, otherwise the general explanation is shown; the outlet is rounded
        // to whole degrees, so 12.4 shows as "+12 °C".
        if (measured != null && outlet != null) {
            Caption(
                locf(
                    "已按 %@ 学习：出气温度 +%@",
                    temp(measured), "%.0f °C".format(outlet)
                )
            )
        } else {
            Caption(loc("压缩机 / Booster 出来的气比室温热，瓶子会更热。输入现在量到的瓶身温度，模型学习出气温度。"))
        }
    }
}
