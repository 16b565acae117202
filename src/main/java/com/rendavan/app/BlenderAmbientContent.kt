/*
 * Renders the ambient temperature row. The settings hold ambientC, and QuantityRow gets three
 * remembered lambdas: display turns the held value into the chosen temperature unit, input turns
 * an entered value back with toCelsius, and setValue writes a value into ambientC through
 * editSettings. display and input are keyed on the unit and setValue on the store instance. The
 * raw value, the unit symbol, the range and the label travel alongside.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.TemperatureUnit
import kotlin.ranges.ClosedFloatingPointRange

internal class BlenderAmbientContent(
    private val settings: BlenderSettings,
    private val unit: TemperatureUnit,
    private val store: BlenderStore,
) {
    @Composable
    operator fun invoke() {
        val label: String = loc("环境温度")
        // The stored value is passed as is; any conversion for showing happens through the
        // display lambda.
        val value: Double = settings.ambientC
        val symbol: String = unit.symbol
        // The three remember calls run in the same order on every composition; remembered
        // values are read back by position, so making one of them conditional would shift
        // which cached lambda each call receives.
        // When the unit changes, the lambda is rebuilt, so display never converts with a stale
        // unit.
        val display = remember(unit) { { d: Double -> unit.display(d) } }
        // Keyed the same way as display, so after a unit switch both conversions are rebuilt
        // together and always agree on the unit.
        val input = remember(unit) { { d: Double -> unit.toCelsius(d) } }
        // The range comes straight from InputRange.ambientC with no unit conversion applied
        // here.
        val range: ClosedFloatingPointRange<Double> = InputRange.ambientC
        // No conversion happens in this lambda: the argument is copied into ambientC
        // unchanged, so the unit is not a key for this cache.
        val setValue = remember(store) {
            { d: Double ->
                store.editSettings { it.copy(ambientC = d) }
            }
        }
        QuantityRow(label, value, symbol, display, input, range = range, onValue = setValue)
    }
}
