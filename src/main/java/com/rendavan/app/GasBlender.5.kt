/*
 * Draws one gas of a blend as two rows: a header with the localized title and the gas pill, then
 * the gas digit editors beside a pressure field. Pressure enters and is kept in bar, is converted
 * to the user's pressure unit only for display, and each edit is handed with that unit to
 * onPressureEntered, which then calls onPressure.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.Gas
import kotlin.math.pow
import kotlin.ranges.ClosedFloatingPointRange

/*
 * Gas blend row: a title, the gas pill, the digit fields and a pressure field
 * shown in the user's pressure unit.
 */
@Composable
fun BlendGasRow(
    title: String,
    gas: Gas,
    bar: Double,
    range: ClosedFloatingPointRange<Double>,
    compact: Boolean,
    precision: Int,
    onGas: (Gas) -> Unit,
    onPressure: (Double) -> Unit,
) {
    // The unit comes from the app composition local, so the shown value, bounds and symbol all
    // follow the current setting.
    val unit = LocalApp.current.settings.units.pressure
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(loc(title), modifier = Modifier.weight(1f))
            GasPill(gas)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            BlendGasDigits(gas, compact, onGas)
            // The weighted spacer pushes the pressure field and unit symbol to the row's end.
            Spacer(Modifier.weight(1f))
            // With precision 1 the multiplier is 10, so a displayed 3.14 becomes round(31.4)/10 =
            // 3.1, and a lower bound of 0.04 becomes ceil(0.4)/10 = 0.1.
            val multiplier = 10.0.pow(precision)
            // Bounds converted to the display unit, rounded inward to the field's precision
            val displayRange = (kotlin.math.ceil(unit.display(range.start) * multiplier) / multiplier)..
                (kotlin.math.floor(unit.display(range.endInclusive) * multiplier) / multiplier)
            // The remembered callback is rebuilt only when the unit or onPressure changes. The
            // field is 60dp wide on screens narrower than 360dp and 76dp otherwise.
            LiveNumberField(
                value = kotlin.math.round(unit.display(bar) * multiplier) / multiplier,
                onValueChange = remember(unit, onPressure) { { onPressureEntered(onPressure, unit, it) } },
                digits = precision,
                range = displayRange,
                width = if (LocalConfiguration.current.screenWidthDp < 360) 60.dp else 76.dp,
            )
            Text(
                unit.symbol,
                modifier = Modifier.padding(start = 4.dp),
                color = AppColors.secondary,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
